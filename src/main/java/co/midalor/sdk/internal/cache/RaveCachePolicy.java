package co.midalor.sdk.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

/**
 * Drops the user cache when the app was updated since the last start (its rows may come from an
 * older SDK), keeping the current user's row.
 */
public class RaveCachePolicy {

	private static final String TAG = "RaveCachePolicy";
	private static final String PREFS = "co.midalor.sdk.cache";
	private static final String KEY_VERSION = "appVersionCode";

	private final Context context;

	public RaveCachePolicy(Context context) {
		this.context = context;
	}

	public void onRaveInit() {
		long versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long last = prefs.getLong(KEY_VERSION, -1);
		if (last != -1 && last != versionCode) {
			RaveLog.i(TAG, "App updated, clearing cached data");
			String raveId = context.getSharedPreferences("co.midalor.sdk.session", Context.MODE_PRIVATE).getString("raveId", null);
			MidaLor.getManager().getMeManager().getCache().clearExcept(raveId);
		}
		prefs.edit().putLong(KEY_VERSION, versionCode).apply();
	}
}
