package it.melravel.appdna.android.profiling.view;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View of Android Platform info (e.g. SDK level)
 */
public class PlatformInfoJsonView extends JsonView.JsonObjectView {
	private static final class ParamName {
		public static final String					ANDROID_ID = "android_id";
		public static final String					DEVICE_BRAND = "brand";
		public static final String					DEVICE_MANUFACTURER = "manufacturer";
		public static final String					DEVICE_PRODUCT = "product";
		public static final String					DEVICE_MODEL = "model";

		public static final String					OS_VERSION_CODENAME = "os_codename";
		public static final String					OS_VERSION_INCREMENTAL = "os_incremental";
		public static final String					OS_VERSION_RELEASE = "os_release";
		public static final String					OS_VERSION_SDK_INT = "os_sdk_level";

		public static final String					UI_LANGUAGE = "ui_language";
		public static final String					TIMEZONE = "timezone";
		public static final String					CARRIER = "carrier";
	}

	private final Context						context;
	
	public PlatformInfoJsonView(Context context) {
		this.context = context;
	}
	
	@Override
	public JSONObject render() throws JSONException {
		JSONObject result = new JSONObject();
		
		// Skipped silently when the Android ID is unavailable, so the output may lack
		// "android_id".
		addAndroidId(context, result, ParamName.ANDROID_ID);

		// Device:
		result.put(ParamName.DEVICE_BRAND, Build.BRAND);
		result.put(ParamName.DEVICE_MANUFACTURER, Build.MANUFACTURER);
		result.put(ParamName.DEVICE_PRODUCT, Build.PRODUCT);
		result.put(ParamName.DEVICE_MODEL, Build.MODEL);

		// OS Version:
		result.put(ParamName.OS_VERSION_CODENAME, Build.VERSION.CODENAME);
		result.put(ParamName.OS_VERSION_INCREMENTAL, Build.VERSION.INCREMENTAL);
		result.put(ParamName.OS_VERSION_RELEASE, Build.VERSION.RELEASE);
		// Added as a number, unlike the SimpleDB view, which stores it as a string.
		result.put(ParamName.OS_VERSION_SDK_INT, Build.VERSION.SDK_INT);
		
		// Locale.toString gives a form like "en_US", not a language tag.
		result.put(ParamName.UI_LANGUAGE, Locale.getDefault().toString());
		result.put(ParamName.TIMEZONE, TimeZone.getDefault().getID());
		
		final String carrier = readCarrierCode();
		// The carrier key is left out when no telephony service exists. getNetworkOperator may
		// still return an empty string, which is added as is.
		if (carrier != null) {
			result.put(ParamName.CARRIER, carrier);
		}
		
		return result;
	}
	
	/**
	 * The Android ID is considered a "secure" setting, so this method uses <code>Settings.Secure</code> to obtain it.
	 * @param dataSource The context to use when fetching Android settings.
	 * @param paramObject The object to add the Android ID to.
	 * @param paramName The parameter to add the Android ID to.
	 * @return <code>true</code> if it was able to add the Android ID.
	 */
	protected boolean addAndroidId(Context dataSource, JSONObject paramObject, String paramName) throws JSONException {
		boolean result = false;
		
		// Settings.Secure.getString returns null when the setting is absent; that null is what the
		// check below guards against.
		final String androidId = Settings.Secure.getString(dataSource.getContentResolver(),
					 												Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			paramObject.put(paramName, androidId);
			result = true;
		}

		return result;
	}
	
	/**
	 * Tries to obtain the network operator code, failing if there is no
	 * telephony service on this device.
	 * @return The network operator code, if available.
	 */
	protected String readCarrierCode() {
		String result = null;
		
		try {
			// The cast is guarded so that an unexpected service object leads to no carrier rather
			// than an exception.
			TelephonyManager	telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = (telephonyManager == null) ? null : telephonyManager.getNetworkOperator();
		}
		catch (ClassCastException e) {
			result = null;
		}
		
		return result;
	}
}
