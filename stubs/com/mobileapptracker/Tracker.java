// Stand-in for the MobileAppTracker SDK's install-referral receiver (the SDK is not served): a
// plain receiver that logs the referrer it is handed, so InstallReceiver can forward to it.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Tracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MobileAppTracker", "referrer: " + intent.getStringExtra("referrer"));
    }
}
