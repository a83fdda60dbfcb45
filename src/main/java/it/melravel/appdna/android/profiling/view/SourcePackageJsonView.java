/*
 * Builds a JSON object describing the running app package: its name, its version code, and launch
 * statistics read from a UsageSessionStats. The version lookup may fail without aborting the rest.
 */
package it.melravel.appdna.android.profiling.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import it.melravel.appdna.android.common.DateFormatter;
import it.melravel.appdna.android.profiling.UsageSessionStats;

import java.text.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders basic package-level source information (package name and version) with stats
 */
public class SourcePackageJsonView extends JsonView.JsonObjectView {
	private static final class ParamName {
		public static final String					NAME = "name";
		public static final String					VERSION_CODE = "version";
		public static final String					VERSION_NAME = "version_name";
		
		public static final String					SESSION_COUNT = "launch_count";
		public static final String					SESSION_STATS_SINCE = "launch_stats_since";
		public static final String					SESSION_AVG_DURATION_S = "average_launch_duration_s";
	}
	
	/* 
	 * Version names are currently left out of the rendered parameters.
	 */
	private static final boolean INCLUDE_VERSION_NAME = false;
	
	/**
	 * Uses the same shared ISO8601 formatter that SharedPreferenceAccessor uses to store dates.
	 */
	private static DateFormat getDateFormatter() {
		return DateFormatter.ISO8601;
	}
	
	private final Context						context;
	private final UsageSessionStats				usageSessionStats;
	
	public SourcePackageJsonView(Context context, UsageSessionStats usageSessionStats) {
		super();
		this.context = context;
		this.usageSessionStats = usageSessionStats;
	}
	
	@Override
	public JSONObject render() throws JSONException {
		JSONObject result = new JSONObject();
		
		// Name and version info:
		String packageName = context.getPackageName();
		result.put(ParamName.NAME, packageName);
		try {
			// If the package lookup throws NameNotFoundException, only the name is kept and
			// rendering continues with the stats.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

			result.put(ParamName.VERSION_CODE, packageInfo.versionCode);
			
			// The constant is false, so the version name is never added.
			if (INCLUDE_VERSION_NAME) {
				result.put(ParamName.VERSION_NAME, packageInfo.versionName);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// NOOP
		}
		
		// Launch stats.
		double startDurationSeconds =  usageSessionStats.getAverageDurationMillis() / 1000d;
		
		result.put(ParamName.SESSION_COUNT, usageSessionStats.getSessionCount());
		// Average millis are divided by 1000 and then rounded to whole seconds, so 15499 ms gives
		// 15 and 15500 ms gives 16.
		result.put(ParamName.SESSION_AVG_DURATION_S, Math.round(startDurationSeconds));
		result.put(ParamName.SESSION_STATS_SINCE, getDateFormatter().format(usageSessionStats.getStartDate()));
		
		return result;
	}
}
