package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;

/**
 * Loads RaveSettings from the application's meta-data in the manifest (names as in RaveSettings).
 */
public class ManifestSettingsLoader {

	private final Context context;

	public ManifestSettingsLoader(Context context) {
		this.context = context;
	}

	public void loadSettings() throws PackageManager.NameNotFoundException {
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		Bundle metaData = info.metaData;
		if (metaData == null) {
			return;
		}
		for (String key : metaData.keySet()) {
			if (RaveSettings.isKnownSetting(key)) {
				Object value = metaData.get(key);
				RaveSettings.set(key, value != null ? value.toString() : null);
			}
		}
	}
}
