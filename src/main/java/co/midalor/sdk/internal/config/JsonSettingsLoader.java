package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads RaveSettings from the app's JSON config. Keys are the settings' names, written flat
 * ("RaveSettings.General.ServerURL"), nested ({"RaveSettings": {"General": {"ServerURL": …}}}) or
 * as the legacy names; lists are JSON arrays. A bad value fails the load as RaveSettings says.
 */
public class JsonSettingsLoader {

	private static final String TAG = "JsonSettingsLoader";

	private final Context context;
	private final InputStream input;

	public JsonSettingsLoader(Context context, InputStream input) {
		this.context = context;
		this.input = input;
	}

	public void loadSettings() throws IOException, JSONException {
		if (input == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = input.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		load(null, new JSONObject(out.toString("UTF-8")));
	}

	private void load(String prefix, JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			String key = prefix == null ? name : prefix + "." + name;
			Object value = json.get(name);
			if (value instanceof JSONObject) {
				load(key, (JSONObject) value);
			} else if (!RaveSettings.isKnownSetting(key)) {
				RaveLog.w(TAG, "Unknown setting " + key + " ignored");
			} else if (value == JSONObject.NULL) {
				RaveSettings.set(key, (String) null);
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				StringBuilder list = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					if (i > 0) list.append(',');
					list.append(array.getString(i));
				}
				RaveSettings.set(key, list.toString());
			} else {
				RaveSettings.set(key, value.toString());
			}
		}
	}
}
