/*
 * Converts a diagnostics Bundle to JSON by copying only its "run_duration_millis" entry, renamed
 * to "elapsed_time_ms".
 */
package it.melravel.appdna.android.profiling.view;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON view of the app profiling diagnostics
 */
public class InstalledAppProfilingDiagnosticsView extends JsonView.JsonObjectView {
	
	private static class ParamName {
		public static final String					APP_PROFILING_DURATION = "elapsed_time_ms";
	}
	
	private final Bundle						diagnosticsData;
	
	public InstalledAppProfilingDiagnosticsView(Bundle appProfilingDiagnostics) {
		this.diagnosticsData = appProfilingDiagnostics;
	}
	
	@Override
	public JSONObject render() throws JSONException {
		JSONObject result = new JSONObject();
		// Without that key the result is an empty object; any other bundle entries are ignored.
		if( diagnosticsData.containsKey("run_duration_millis") ) {
			result.put(ParamName.APP_PROFILING_DURATION, diagnosticsData.get("run_duration_millis"));
		}
		return result;
	}
}
