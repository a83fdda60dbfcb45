package co.midalor.sdk.ui.util;

/**
 * TEMPORARY, for the social SDK's build only: stands in for the scene developer's
 * co.midalor.sdk.ui.util.RaveUtils (not written yet) with the one member the app data keys manager
 * calls; delete this file when that class exists.
 */
public class RaveUtils {

	/** Equal, or both null. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
