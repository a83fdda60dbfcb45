package it.melravel.appdna.android.profiling.view;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

/**
 * View of Android Platform info (e.g. SDK level), flattened into
 * SimpleDB attributes.
 */
public class PlatformInfoSimpleDbView extends SimpleDbView {
	/**
	 * Dotted names keep device and OS attributes grouped in the flat SimpleDB attribute namespace.
	 */
	private static final class AttributeName {
		public static final String					DEVICE_ANDROID_ID = "Device.AndroidId";
		public static final String					DEVICE_BRAND = "Device.Brand";
		public static final String					DEVICE_MANUFACTURER = "Device.Manufacturer";
		public static final String					DEVICE_PRODUCT = "Device.Product";
		public static final String					DEVICE_MODEL = "Device.Model";

		public static final String					OS_VERSION_CODENAME = "OS.Version.Codename";
		public static final String					OS_VERSION_INCREMENTAL = "OS.Version.Incremental";
		public static final String					OS_VERSION_RELEASE = "OS.Version.Release";
		public static final String					OS_VERSION_SDK_INT = "OS.Version.SdkLevel";
	}

	private final Context						context;
	
	public PlatformInfoSimpleDbView(Context context) {
		this.context = context;
	}
	
	@Override
	protected void renderInto(Map<String, String> attributeMap) {
		addAndroidId(context, attributeMap, AttributeName.DEVICE_ANDROID_ID);

		// Device:
		attributeMap.put(AttributeName.DEVICE_BRAND, Build.BRAND);
		attributeMap.put(AttributeName.DEVICE_MANUFACTURER, Build.MANUFACTURER);
		attributeMap.put(AttributeName.DEVICE_PRODUCT, Build.PRODUCT);
		attributeMap.put(AttributeName.DEVICE_MODEL, Build.MODEL);

		// OS Version:
		attributeMap.put(AttributeName.OS_VERSION_CODENAME, Build.VERSION.CODENAME);
		attributeMap.put(AttributeName.OS_VERSION_INCREMENTAL, Build.VERSION.INCREMENTAL);
		attributeMap.put(AttributeName.OS_VERSION_RELEASE, Build.VERSION.RELEASE);
		// SimpleDB attribute values are strings, so the SDK level is converted here.
		attributeMap.put(AttributeName.OS_VERSION_SDK_INT, String.valueOf(Build.VERSION.SDK_INT));
	}
	
	/**
	 * The Android ID is considered a "secure" setting, so this method uses <code>Settings.Secure</code> to obtain it.
	 * @param dataSource The context to use when fetching Android settings.
	 * @param attributeMap The map to add the Android ID to.
	 * @param paramName The attribute to add the Android ID to.
	 * @return <code>true</code> if it was able to add the Android ID.
	 */
	protected boolean addAndroidId(Context dataSource, Map<String, String> attributeMap, String paramName) {
		// Same lookup as in PlatformInfoJsonView, but writing into an attribute map.
		boolean result = false;
		
		final String androidId = Settings.Secure.getString(dataSource.getContentResolver(),
					 												Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			attributeMap.put(paramName, androidId);
			result = true;
		}

		return result;
	}
}
