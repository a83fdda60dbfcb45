package it.melravel.appdna.android.profiling.view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all JSON views. See JsonObjectView and
 * JsonArrayView.
 */
public abstract class JsonView {
	/**
	 * Renders a {@link org.json.JSONObject} based parameter.
	 */
	public static abstract class JsonObjectView extends JsonView {
		public abstract JSONObject render() throws JSONException;
	}
	
	/**
	 * Renders a {@link org.json.JSONArray} based parameter.
	 */
	public static abstract class JsonArrayView extends JsonView {
		public abstract JSONArray render() throws JSONException;
	}
}
