/*
 * Static bridge between the game's native library and Android. Native methods call into the game,
 * and static helpers answer it with device and app properties as JSON strings, persist key/value
 * strings, and dispatch plugin calls by name. Every helper reaches the activity through
 * CocosFragment.instance(), so the fragment must be attached. Stored values share the activity's
 * private preferences: setStoredValue writes them, and getStoredValue_Internal reads them back for
 * any key that is not one of its reserved property names. Plugin calls look up a plugin registered
 * in CocosFragment, parse the argument text with JSONTokener, and either report through a
 * CallbackContext or return a string.
 */
package com.telvator.cocos.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SANativeUtil {

	public static native void unbundle(String path, byte data[]);

	/**
	 * This method returns a json string that contains the identifier
	 * information for this device.  The following information is included:
	 *    udid
	 *    	the device ID of this device
	 */
	@SuppressWarnings("deprecation")
	public static String getIdentifierInfo() {
		JSONObject jsonobj = new JSONObject();

		// Yields e.g. {"udid":"abc"}; with a null id org.json drops the key and the result is {}.
		String udid = SANativeUtil.getDeviceID();	
		String jsonStr = null;

		try {
			jsonobj.put("udid", udid);	
		} catch (JSONException e) {
			return jsonStr;
		}

		jsonStr = jsonobj.toString();
		return jsonStr;
	}

	/**
	 * Store a value to be persisted between sessions.
	 */
	@SuppressWarnings("deprecation")
	public static boolean setStoredValue(String key, String value) {
		SharedPreferences settings = CocosFragment.instance().getActivity().getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The literal text "null" also deletes the key, so a JSON null passed as text removes the
		// entry instead of storing the word.
		if ((value != null) && !value.equals("null")) {
			editor.putString(key, value);
		} else {
			editor.remove(key);
		}
		// commit writes synchronously; its result is ignored and the method always returns true.
		editor.commit();
		return true;
	}

	@SuppressWarnings("deprecation")
	public static String getStoredValue(String key) {
		// Goes through the fragment's overridable getStoredValue, which by default calls
		// getStoredValue_Internal, so reserved names like "model" return device properties rather
		// than stored strings.
		return CocosFragment.instance().getStoredValue(key);
	}
	
	public static void clearStoredValues() {
		SharedPreferences settings = CocosFragment.instance().getActivity().getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Removes every key in the activity's private preferences; the referrer read by
		// getReferrer lives in a separately named file and is not affected.
		editor.clear();
		editor.commit();			
	}

	/**
	 * Called from CocosFragment.onCreate after its plugins are registered.
	 */
	protected static native void NativeInit();
	public static native void performAction(String actionName, String jsonParams);
	public static native void onPluginResult(String callbackId, int status, String message);
	public static native void onBackButton();

	public static void goToUrl(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		CocosFragment.instance().startActivity(intent);
	}

	/**
	 * Get a specific property as a JSON string. Stored preference values are
	 * returned as they were saved.
	 */
	@SuppressWarnings("deprecation")
	static String getStoredValue_Internal(String propName) {
		// val holds plain text that is JSON-quoted at the end, while jsonVal holds results that
		// are already JSON or stored strings returned as they are; e.g. "device" returns "Android"
		// with the quotes included.
		String val = "";
		String jsonVal = null;
		if (propName.equals("device")) {
			val = "Android";
		}else if (propName.equals("appVersion")) {
			try {
				val = CocosFragment.instance().getActivity().getPackageManager().getPackageInfo(CocosFragment.instance().getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				val = "";
			}
		} else if (propName.equals("model")) {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			
			// Manufacturer "Acme" with model "Acme X1" gives "Acme X1"; with model "X1" it gives
			// "Acme X1" as well.
			if (model.startsWith(manufacturer))
				val = model;
			else
				val = manufacturer + " " + model;
        } else if (propName.equals("osVersion")) {
			val = "Android Cocos " + Build.VERSION.RELEASE;
		} else if (propName.equals("locale")) {
			val = Locale.getDefault().toString();
		} else if (propName.equals("language")) {
			// Three-letter ISO code, e.g. "eng" for English.
			val = Locale.getDefault().getISO3Language();
		} else if (propName.equals("platform")) {
			val = "Android";
		}    else if (propName.equals("androidID")) {
			val = SANativeUtil.getAndroidID();
		} else if (propName.equals("deviceID")) {
			val = SANativeUtil.getDeviceID();		
		} else if (propName.equals("imei")) {
			val = SANativeUtil.getIMEI();
		}  else if (propName.equals("referrer")) {
			val = SANativeUtil.getReferrer();	
		} else if (propName.equals("marketSource")) {
			val = SANativeUtil.getMarketSource();
		} else if(propName.equals("displayMetrics")) {
			// If getDisplayMetrics returns null, the check below quotes the empty val and the
			// caller gets "".
			jsonVal = SANativeUtil.getDisplayMetrics();
		} else {
			SharedPreferences settings = CocosFragment.instance().getActivity().getPreferences(Activity.MODE_PRIVATE);
			// Any other name reads a stored string, returned without quoting; a missing key gives
			// an empty string.
			jsonVal = settings.getString(propName, "");
		}
		
		if (jsonVal == null)
			jsonVal = JSONObject.quote(val);
	    return jsonVal;
	}

	static void executePluginAction(String pluginName, String action, String jsonArgs, String callbackId) {
		CallbackContext callbackContext = new CallbackContext(callbackId);
		// Checks run in order and each failure sends an error status and returns before any plugin
		// is looked up or any argument is parsed.
		if ((pluginName == null) || (pluginName.length() == 0)) {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN);
			return;
		}
		if ((action == null) || (action.length() == 0)) {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND);
			return;
		}
		
		NativePlugin plugin = CocosFragment.instance().getPlugin(pluginName);
		if (plugin == null) {
			// The unknown name is sent back as the error message.
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN, pluginName);
			return;
		}

		try {
			// nextValue returns a JSONObject, JSONArray, String, Number, Boolean or
			// JSONObject.NULL depending on the text, e.g. "[1]" gives a JSONArray; the plugin must
			// accept whichever arrives.
			Object args = new JSONTokener(jsonArgs).nextValue();
			plugin.execute(action, args, callbackContext);
		} catch (JSONException e) {
			DbgUtils.loge(e);
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_JSON, jsonArgs);
			return;
		}
	}

	/**
	 * Returns null for an empty name or action, an unregistered plugin, or unparseable arguments,
	 * so callers cannot tell these apart from a plugin that returns null.
	 */
	static String executePluginFunction(String pluginName, String action, String jsonArgs) {
		if ((pluginName == null) || (pluginName.length() == 0)) {
			return null;
		}
		if ((action == null) || (action.length() == 0)) {
			return null;
		}
		
		String returnValue = null;
		
		NativePlugin plugin = CocosFragment.instance().getPlugin(pluginName);
		if (plugin != null) {
			try {
				Object args = new JSONTokener(jsonArgs).nextValue();
				returnValue = plugin.executeFunction(action, args);
			} catch (JSONException e) {
				DbgUtils.loge(e);
				return returnValue;
			}
		}
		return returnValue;
	}

	static String getGLViewSize() {
		return CocosFragment.instance().getGLViewSize();
	}
	
	static long memoryInUse() {
		final Runtime info = Runtime.getRuntime();
		// Heap in use by the Java runtime in bytes, e.g. 64 MB total minus 24 MB free gives 40 MB.
		return info.totalMemory() - info.freeMemory();
	}
	
	/**
	 * Get the device ID (most likely the IMEI).
	 */
	protected static String getDeviceID() {
		TelephonyManager tm = (TelephonyManager) CocosFragment.instance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String result = tm.getDeviceId();

		// The subscriber id is tried only when the device id is null; an empty device id skips
		// straight to the Android ID below.
		if(result == null) {
			result = tm.getSubscriberId();
		}
		
		if(result == null || result.equals("")) {
			result = Settings.Secure.getString(CocosFragment.instance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
	    return result;
	}

	public static String getDeviceIDorNull() {
		TelephonyManager tm = (TelephonyManager) CocosFragment.instance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike getDeviceID, there is no fallback, so null means telephony reported no id.
		String result = tm.getDeviceId();

	    return result;

	}
	
	/**
	 * Get the IMEI only, cleaned up of non-word characters.
	 */
	protected static String getIMEI() {
		String imei = null;

		TelephonyManager tm = (TelephonyManager) CocosFragment.instance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);			
		imei = tm.getDeviceId();

		if(imei != null) {
			// \W strips anything but letters, digits and underscore, e.g. "35-2099-0017" becomes
			// "3520990017".
			imei = imei.replaceAll("\\W", "");

			if(imei.equals("")) {
				imei = null;
			}
			
			// Placeholder IMEIs are treated as missing
			if( imei != null &&
					(imei.equals("0") ||
							imei.equals("000000000000000"))) {
				imei = null;
			}			
		}

		return imei;
	}
	
	/**
	 * Get the Android ID
	 */
	public static String getAndroidID() {
		// Can return null when the system setting is absent.
		return Settings.Secure.getString(CocosFragment.instance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}	
	
	/**
	 * Get the Market Source
	 */
	protected static String getMarketSource() {
		String marketSource = null;
		Bundle metaData = null;
		try {
			ApplicationInfo ai = CocosFragment.instance().getActivity().getPackageManager().getApplicationInfo(CocosFragment.instance().getActivity().getPackageName(), PackageManager.GET_META_DATA);
		    metaData = ai.metaData;
		    // Any exception, including a null metadata bundle, is swallowed and leaves
		    // marketSource null.
		    marketSource = metaData.getString("MARKET_SOURCE");
		} catch (Exception e) {
		}

		return marketSource;
	}	
	
	/**
	 * Get the stored install referrer
	 */
	protected static String getReferrer() {
		// Reads a separately named preferences file, not the activity's own; "null_referrer" is
		// returned when nothing was ever stored.
		String referrer = CocosFragment.instance().getActivity().getSharedPreferences("AceCasino", 0).getString("referrer", "null_referrer");
		return referrer;
	}	
	
	protected static String getDisplayMetrics() {
        JSONObject jsonObj = new JSONObject();
        DisplayMetrics dm = CocosFragment.instance().getActivity().getResources().getDisplayMetrics();
        String jsonStr = null;
        try {
                // floor drops fractional dpi, e.g. 441.7 becomes 441; the integer pixel sizes are
                // unchanged but are stored as doubles.
                jsonObj.put("xdpi", Math.floor(dm.xdpi));
                jsonObj.put("ydpi", Math.floor(dm.ydpi));
                jsonObj.put("width", Math.floor(dm.widthPixels));
                jsonObj.put("height", Math.floor(dm.heightPixels));    
                
        } catch (JSONException e) {
            // A null result here makes getStoredValue_Internal return a quoted empty string.
            return jsonStr;
        }
        jsonStr = jsonObj.toString();
        return jsonStr;
	}
}
