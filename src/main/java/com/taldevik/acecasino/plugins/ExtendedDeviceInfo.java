/*
 * Extends the Cordova device plugin with more actions callable from JavaScript. getDeviceInfo
 * gathers telephony, locale, store, memory, network and advertising details into one JSON object.
 * setCharacterID stores an ID in a static field and passes it to Main, and leaveBreadcrumb is
 * accepted but only logged. The info request first sends a NO_RESULT that keeps the callback open,
 * then builds the object on the UI thread and finishes that same callback with success or the JSON
 * error text. Market source and character ID live in static fields, so every plugin instance and
 * static callers such as UtilsPlugin share them.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;

import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.Storage;

import java.util.Currency;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedDeviceInfo extends Device {

   /**
    * Filled from the manifest metadata by getMarketSource and cached; it stays null until a lookup
    * succeeds, so a failed lookup is tried again on the next call.
    */
   private static String sMarketSource = null;
   private static String sCharacterID = null;

   /**
    * Returns true for the three known actions and false for any other, which Cordova reports as an
    * invalid action; a missing first argument makes args.getString throw JSONException out to the
    * caller.
    */
   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
   {
      boolean ok = true;

      if(action.equals("getDeviceInfo")) {
         getDeviceInfo(callbackContext);
      }
      else if(action.equals("setCharacterID")) {
         final String characterID = args.getString(0);

         if(sCharacterID == null || !sCharacterID.equals(characterID)) {
            sCharacterID = characterID;
         }

         // Main is notified on every call, even when the ID equals the one already stored.
         Main.characterIDSet(characterID);
      }
      else if(action.equals("leaveBreadcrumb")) {
         DbgUtils.logf("ExtendedDeviceInfo.execute(): leaveBreadcrumb not supported");
      }
      else {
         ok = false;
      }

      return ok;
   }
   
   /**
    * The first result carries no data but keeps the callback alive, so the later success or error
    * sent from the UI thread still reaches JavaScript; this method returns before any collection
    * runs.
    */
   private void getDeviceInfo(final CallbackContext callbackContext) {
      PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
      pr.setKeepCallback(true);
      callbackContext.sendPluginResult(pr);

      this.cordova.getActivity().runOnUiThread(new Runnable() {
         public void run() {
            Activity activity = ExtendedDeviceInfo.this.cordova.getActivity();
            String countryCode = getCountryCode(activity);
            boolean hasBrokenLollipopWebkit = Build.VERSION.RELEASE.startsWith("5.");  // 5.0, 5.1 are poison

            try {
               // A value that comes back null, such as imei or marketSource, makes JSONObject.put
               // remove that key rather than store a JSON null.
               JSONObject r = new JSONObject()
                  .put("model", getModel())
                  .put("carrier", getCarrier(activity))
                  .put("deviceID", getDeviceId(activity))
                  .put("locale", Locale.getDefault().toString())
                  .put("country", countryCode)
                  .put("currency", getCurrencyCode())
                  .put("androidID", getAndroidId(activity))
                  .put("referrer", getReferrer(activity))
                  .put("imei", getIMEI(activity))
                  .put("marketSource", getMarketSource(activity))
                  .put("availMemory", getAvailableMemory(activity))
                  .put("hasCamera", checkForCamera(activity))
                  .put("osVersion", Build.VERSION.RELEASE)
                  .put("supportsNativeSlots", SLUtils.supportsFunction(SLUtils.OptionalFunction.NATIVE_SLOTS))
                  .put("supportsNativeRoulette", SLUtils.supportsFunction(SLUtils.OptionalFunction.NATIVE_ROULETTE))
                  .put("userAgent", Main.getUserAgent())
                  .put("UIApplicationLaunchOptionsURLKey", Main.getLaunchURL())
                  .put("notifyBFG", Main.getNotifyBFG())
                  .put("hasBrokenLollipopWebkit", hasBrokenLollipopWebkit)
                  ;

               // getCarrierCode falls back to an empty string on exceptions, and only a null from
               // getSimOperator on a GSM phone reaches the fallback; with country "us" that gives
               // "us00".
               String carrierCode = getCarrierCode(activity, countryCode);

               // fallback: country code followed by "00"
               if(carrierCode == null) {
                  carrierCode = countryCode + "00";
               }

               r.put("carrierCode", carrierCode);

               // The wifi key is left out, not set to false, when there is no connectivity service
               // or no active network.
               Boolean viaWiFi = connectedViaWifi(activity);
               if(viaWiFi != null)
                  r.put("wifi", viaWiFi.booleanValue());

               // aid and limitAdTrackingOn are added together, and only when Storage reports the
               // info as valid.
               Storage.AIDInfo ainfo = Storage.getAIDInfo(activity);
               if (ainfo.isValid()) {
                  r.put("aid", ainfo.aid)
                     .put("limitAdTrackingOn", ainfo.optedOut);
               }

               String raveID = Main.getRaveID();
               if(raveID != null)
                  r.put("raveID", raveID);

               callbackContext.success(r);
            } 
            catch (JSONException jse) 
            {
               // The partly built object is discarded, and JavaScript receives only the exception
               // text.
               callbackContext.error(jse.toString());
            }
         }
      });
   }
   
   /**
    * Returns the empty string when no telephony service is available.
    */
   private String getCarrier(Activity activity) {
      String result = "";
      TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null)
         result = tm.getNetworkOperatorName();
      return result;
   }

   public static String getDeviceIdOrNull(Activity activity) {
      TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      // Devices without telephony may return null here.
      return tm.getDeviceId();
   }
   
   /**
    * Tries the telephony device ID first, then the subscriber ID unless it is empty or "0", then
    * ANDROID_ID. A device with no SIM that reports null for both ends with the ANDROID_ID value.
    * Unlike getIMEI, no characters are stripped and no placeholder values are rejected.
    */
   protected String getDeviceId(Activity activity) {
      String deviceId = getDeviceIdOrNull(activity);
      
      if (deviceId == null) {
         TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
         // Test to see if an sim card is present using the subscriber id.
         String imsi = tm.getSubscriberId();
         if (imsi != null && !imsi.equals("") && !imsi.equals("0")) {
            deviceId = imsi;
         }
      }
      
      // Check if requested value is still blank.
      if ((deviceId == null) || deviceId.equals("")) {
         deviceId = getAndroidId(activity);
      }

      return deviceId;
   }
   
   /**
    * May return null; getDeviceId passes whatever this yields through as its last resort.
    */
   public static String getAndroidId(Activity activity) {
      String androidId = Secure.getString(activity.getContentResolver(),
                                          Secure.ANDROID_ID);
      return androidId;
   }
   
   /**
    * Strips every non-word character, so "35-2099-0017" becomes "3520990017". An empty result, "0"
    * or fifteen zeros then becomes null, which drops the imei key from the info object.
    */
   protected String getIMEI(Activity activity) {
      TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      String imei = tm.getDeviceId();
      if (imei != null) {
         imei = imei.replaceAll("\\W", "");
         if (imei.equals("") || imei.equals("0") || imei.equals("000000000000000")) {
            imei = null;
         }
      }
      return imei;
   }
   
   /**
    * Any failure, including a missing metadata bundle, is logged and null is returned, leaving the
    * cache empty for the next call.
    */
   public static String getMarketSource(Activity activity) {
      if (sMarketSource == null) {
         try {
            ApplicationInfo ai;
            ai = activity.getPackageManager().getApplicationInfo(
                  activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            sMarketSource = aBundle.getString("MARKET_SOURCE");
         } catch (Exception e) {
            DbgUtils.loge(e);
         }
      }
      
      return sMarketSource;
   }
   
   /**
    * Tries the SIM country, then the network country, then the default locale's country. Telephony
    * values are lowercase ISO codes, while the locale fallback is uppercase, for example "US". A
    * locale with no country yields an empty string.
    */
   private String getCountryCode(Activity activity) {
      TelephonyManager telephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      String countryCode = telephonyMgr.getSimCountryIso();
      if (countryCode == null || countryCode.length() == 0) {
         countryCode = telephonyMgr.getNetworkCountryIso();
      }
      if (countryCode == null || countryCode.length() == 0) {
         countryCode = Locale.getDefault().getCountry();
      }
      return countryCode.toString();
   }
   
   /**
    * GSM phones return the SIM operator's MCC+MNC string. Other phone types combine the country
    * code with the CDMA network ID. Any exception leaves the empty string, which the caller keeps
    * as it is.
    */
   private String getCarrierCode(Activity activity, String countryCode) {
      String result = "";
      try {
         TelephonyManager telephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
         int phoneType = telephonyMgr.getPhoneType();
         if (TelephonyManager.PHONE_TYPE_GSM == phoneType) {
            result = telephonyMgr.getSimOperator();
         }
         else {
            // The network ID comes from the phone's current CdmaCellLocation. Negative IDs are clamped
            // to 0, so "us" with ID 5 gives "us5" and "us" with -1 gives "us0".
            CdmaCellLocation loc = new CdmaCellLocation();
            try {
               CellLocation cell = telephonyMgr.getCellLocation();
               // A null or non-CDMA cell location keeps the default-constructed one, whose network
               // ID is -1 (unknown), so the clamp below turns it into 0.
               if (cell instanceof CdmaCellLocation) {
                  loc = (CdmaCellLocation) cell;
               }
            } catch (SecurityException se) {
               // Without location permission the empty location is used, as before.
            }
            int id = loc.getNetworkId();
            if (id < 0) {
               id = 0;
            }
            
            // Locale.US keeps the digits ASCII whatever the device locale is.
            result = String.format(Locale.US, "%s%d", countryCode, id);
         }
      } catch (Exception e) {
         // not a big deal, just return empty carrier code.
      }
      
      return result;
   }
   
   /**
    * Nothing stored yields "null_referrer", so the referrer key is always a non-null string.
    */
   private String getReferrer(Activity activity) {
      String referrer = activity.getSharedPreferences("AceCasino", Activity.MODE_PRIVATE).getString("referrer", "null_referrer");
      Log.d("PhoneGap", "Got referrer: " + referrer);
      return referrer;
   }
   
   /**
    * Returns the per-application memory class, the heap limit in megabytes, not a figure for free
    * memory.
    */
   private int getAvailableMemory(Activity activity) {
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
      return activityManager.getMemoryClass();
   }
   
   /**
    * A locale without a country, such as plain "en", makes Currency.getInstance throw, and the
    * result falls back to USD from Locale.US.
    */
   private String getCurrencyCode() {
      String currencyCode;
      try {
         currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
      } catch(Exception e) {
         currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();
      }
      return currencyCode;
   }
   
   private boolean checkForCamera(Activity activity) {
      return activity.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_CAMERA);
   }
   
   /**
    * TRUE on Wi-Fi, FALSE on any other active network type, and null when there is no service or
    * no active network.
    */
   private Boolean connectedViaWifi(Activity activity) {
      Boolean result = null;
      
      ConnectivityManager conn = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (conn != null) {
         NetworkInfo networkInfo = conn.getActiveNetworkInfo();
         if (networkInfo != null) {
            result = new Boolean(ConnectivityManager.TYPE_WIFI == networkInfo.getType());
         }
      }
      
      return result;
   }
}
