package co.midalor.sdk.ui.util;

/**
 * Small helpers of the SDK.
 */
public final class RaveUtils {

	private RaveUtils() {
	}

	/** Equal, or both null. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
