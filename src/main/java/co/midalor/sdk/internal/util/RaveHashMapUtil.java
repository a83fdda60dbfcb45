package co.midalor.sdk.internal.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions of the custom metadata map.
 */
public class RaveHashMapUtil {

	/** The server sends custom metadata as a JSON object (or its text); every value is kept as text. */
	public static HashMap<String, String> rs_mapFromMetadataString(String metadata) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		if (metadata == null || metadata.length() == 0 || "null".equals(metadata)) {
			return map;
		}
		JSONObject json = new JSONObject(metadata);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.isNull(key) ? null : json.get(key).toString());
		}
		return map;
	}
}
