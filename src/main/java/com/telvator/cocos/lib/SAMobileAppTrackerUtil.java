/*
 * Configures the MobileAppTracker library once for the current activity and reports sessions
 * afterwards. init picks a package-name suffix and ad key from the app's MARKET_SOURCE manifest
 * metadata, sets the device identifiers and user id, and fetches the Google advertising id on a
 * background thread. A static flag shared by both methods turns later init calls into no-ops and
 * keeps setSourceOnResume idle until init has run. Both methods reach the activity through
 * CocosFragment.instance(), so the fragment must be attached when they are called.
 */
package com.telvator.cocos.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

public class SAMobileAppTrackerUtil {
	public static final String HASOFFERS_ADVERTISER_ID = "883";
	public static final String ADKEY_BINGO_GOOGLE = "";
	public static final String ADKEY_BINGO_AMAZON = "";

	/**
	 * Set only at the end of init and never cleared, so it lasts for the life of the process.
	 */
	private static boolean sHasBeenInitialized = false;

	/**
	 * Initialize HasOffers, should be done only once!
	 */
	public static void init(final String characterId) {
		if (sHasBeenInitialized != true) {
			final Activity activity = CocosFragment.instance().getActivity();
			String packageName = activity.getPackageName();
			String hasOffersAdKey;
			Bundle metaData = getMetaDataBundle(activity);
			if (metaData != null) {
				// Only the exact value "amazon" picks the Amazon branch; for a package
				// com.example.game this yields com.example.game.amazon, and any other value yields
				// com.example.game.google.
				if (metaData.getString("MARKET_SOURCE").equals("amazon")) {
					packageName = packageName + ".amazon";
					hasOffersAdKey = ADKEY_BINGO_AMAZON;
				} else {
					packageName = packageName + ".google";
					hasOffersAdKey = ADKEY_BINGO_GOOGLE;
				}
			} else {
				// With no manifest metadata at all, the Google suffix and key are used.
				packageName = packageName + ".google";
				hasOffersAdKey = ADKEY_BINGO_GOOGLE;
			}
			// The library must be initialized here before getInstance returns the tracker
			// configured below.
			MobileAppTracker.init(activity.getBaseContext(), HASOFFERS_ADVERTISER_ID, hasOffersAdKey);
			final MobileAppTracker appTracker = MobileAppTracker.getInstance();
			appTracker.setDebugMode(false);
			appTracker.setPackageName(packageName);
			appTracker.setAndroidId(SANativeUtil.getAndroidID());
			// Passes null when telephony reports no device id, with no fallback.
			appTracker.setDeviceId(SANativeUtil.getDeviceIDorNull());
			appTracker.setUserId(characterId);
			final Context appContext = activity.getApplicationContext();
			// getAdvertisingIdInfo blocks on Google Play services and must not run on the main
			// thread, so it runs on its own thread.
			Thread advIDThread = new Thread(new Runnable() {
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
						appTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
					} catch (GooglePlayServicesNotAvailableException e) {
						// Without Play services, the Android ID set above is applied again in
						// place of the advertising id.
						appTracker.setAndroidId(SANativeUtil.getAndroidID());
						DbgUtils.loge(e);
						//Past here if the package is not installed or the version being used has issues
					} catch (GooglePlayServicesRepairableException e) {
						DbgUtils.loge(e);
						//Past here if a recoverable error was encountered. An example of this would be an out of date version of
						//Google Play Services.
					} catch (Exception e) {
						DbgUtils.loge(e);
					}
				}
			});
			advIDThread.start();
			// The flag is set once the thread starts, so the advertising id may reach the tracker
			// after init returns.
			sHasBeenInitialized = true;
		}
	}

	public static void setSourceOnResume() {
		if (sHasBeenInitialized) {
			Activity activity = CocosFragment.instance().getActivity();
			MobileAppTracker appTracker = MobileAppTracker.getInstance();
			// The activity is passed so the tracker can read how it was launched before the
			// session is measured.
			appTracker.setReferralSources(activity);
			appTracker.measureSession();
		}
	}

	private static Bundle getMetaDataBundle(Activity activity) {
		Bundle metaData = null;
		try {
		    // Returns null when the package lookup fails, and can also return null when the
		    // manifest declares no meta-data.
		    ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		    metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			metaData = null;
		}
		
		return metaData;	
	}
}
