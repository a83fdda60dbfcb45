/*
 * Resolves a device identifier in the background: init asks AdvertisingIdClient for the
 * advertising ID and stores it in deviceId when ad tracking is not limited and the ID is
 * non-empty. Otherwise, or when the lookup fails, the fallback takes ANDROID_ID, and if that is
 * empty, a random hex value.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import co.midalor.util.logger.RaveLog;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RaveDeviceIDManager {

    private static final String TAG = "RaveDeviceIDManager";
    /**
     * ANDROID_ID values longer than this keep only their first 32 characters.
     */
    private static final int DEVICE_ID_TRUNCATE_LENGTH = 32;
    private String deviceId;

    private Context context;

    public RaveDeviceIDManager(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void init() {

        // The result arrives through this listener, so getDeviceId returns null until one of its
        // callbacks has run.
        AdvertisingIdClient.getAdvertisingId(context, new AdvertisingIdClient.Listener() {
          @Override
          public void onAdvertisingIdClientFinish(AdvertisingIdClient.AdInfo adInfo) {
              if ((adInfo.isLimitAdTrackingEnabled() == true) || (TextUtils.isEmpty(adInfo.getId())))
              {
                  RaveLog.d(TAG, "User has limitedAdTracking or empty adId");
                  SetDeviceIdFallback();
              }
              else {

                   deviceId = adInfo.getId();
                  RaveLog.d(TAG, "ID loaded from AdvertisingIdClient: " + deviceId);

              }
          }

           @Override
           public void onAdvertisingIdClientFail(Exception exception) {
                    SetDeviceIdFallback();
           }
        });
    }


    private void SetDeviceIdFallback() {
        // Uses the context from the constructor or from setContext.
        deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(!TextUtils.isEmpty(deviceId)) {
            RaveLog.d(TAG, "ID loaded from ANDROID_ID: " + deviceId);
            if (deviceId.length() > DEVICE_ID_TRUNCATE_LENGTH) {
                deviceId = deviceId.substring(0, DEVICE_ID_TRUNCATE_LENGTH);
            }
        }

        // Device Ids not allowed to be empty. So generate a random one as last resort.
        if(TextUtils.isEmpty(deviceId)) {
            // A 64-bit random value in hex has at most 16 digits, with no leading zeros; for
            // example 255 becomes "ff".
            deviceId = new BigInteger(64,new SecureRandom()).toString(16);
            RaveLog.d(TAG, "ID loaded from SecureRandom: " + deviceId);
        }
    }

    public void completeDeviceIdUpgrade() {
    }

    public String getOldDeviceId() {
        return null;
    }
}
