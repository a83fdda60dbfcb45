package co.midalor.sdk.internal.util;

import co.midalor.util.logger.RaveLog;

/**
 * Text helpers of the action layer.
 */
public class GGTextUtils {

	/** Logs a long text in pieces the log accepts. */
	public static void print(String tag, String label, String text) {
		if (text == null) {
			RaveLog.v(tag, label + " null");
			return;
		}
		final int chunk = 3000;
		for (int i = 0; i < text.length(); i += chunk) {
			RaveLog.v(tag, (i == 0 ? label + " " : "") + text.substring(i, Math.min(text.length(), i + chunk)));
		}
	}
}
