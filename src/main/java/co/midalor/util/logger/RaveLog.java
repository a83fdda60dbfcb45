package co.midalor.util.logger;

import android.util.Log;

import co.midalor.sdk.RaveSettings;

import java.util.Locale;

/**
 * The SDK's log: every line goes to android.util.Log when the RaveSettings log level lets it through
 * ("quiet", "error", "warn", "info", "verbose", "debug", from fewest lines to most).
 */
public class RaveLog {

	private static final String[] LEVELS = {"quiet", "error", "warn", "info", "verbose", "debug"};

	private static int level() {
		String value;
		try {
			value = RaveSettings.get(RaveSettings.General.LogLevel);
		} catch (RuntimeException e) {
			return 1;
		}
		if (value == null) {
			return 1;
		}
		value = value.toLowerCase(Locale.US);
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(value)) {
				return i;
			}
		}
		return 1;
	}

	public static void e(String tag, String msg) {
		if (level() >= 1) Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		if (level() >= 1) Log.e(tag, String.valueOf(msg), t);
	}

	public static void w(String tag, String msg) {
		if (level() >= 2) Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable t) {
		if (level() >= 2) Log.w(tag, String.valueOf(msg), t);
	}

	public static void i(String tag, String msg) {
		if (level() >= 3) Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable t) {
		if (level() >= 3) Log.i(tag, String.valueOf(msg), t);
	}

	public static void v(String tag, String msg) {
		if (level() >= 4) Log.v(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg, Throwable t) {
		if (level() >= 4) Log.v(tag, String.valueOf(msg), t);
	}

	public static void d(String tag, String msg) {
		if (level() >= 5) Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable t) {
		if (level() >= 5) Log.d(tag, String.valueOf(msg), t);
	}
}
