/*
 * Saves the install referrer in the private "AceCasino" preferences under "referrer". It then
 * hands the same broadcast intent on, unchanged, to the onReceive of each tracker.
 */
package com.taldevik.acecasino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mobileapptracker.Tracker;
import com.tapjoy.TapjoyReferralTracker;

/*
 * Stores the install referrer and forwards the referral broadcast
 * to the third-party trackers (Tapjoy, MobileAppTracker).
 */
public class InstallReceiver extends BroadcastReceiver 
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String ref = null;
	  try {
		  // A missing extra and any exception while reading it both store "null_referrer", so this
		  // receiver always writes the key.
		  ref = intent.getStringExtra("referrer");
		  if (ref == null)
			  ref = "null_referrer";
	  } 
	  catch (Exception e) {
		  ref = "null_referrer";
	  }
	  
		SharedPreferences settings = context.getSharedPreferences("AceCasino", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("referrer", ref);
		// commit writes synchronously, so the value is stored before either tracker is called.
		editor.commit();
	  
	  TapjoyReferralTracker trt = new TapjoyReferralTracker();
	  trt.onReceive(context, intent);

	  Tracker hasOffersAppTracker = new Tracker();
	  hasOffersAppTracker.onReceive(context, intent);
  }
}
