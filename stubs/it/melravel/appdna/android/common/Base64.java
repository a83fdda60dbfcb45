// Stand-in: a class of the appdna library's android.common package, missing from the sources; written from its callers.
package it.melravel.appdna.android.common;

/**
 * Base64 encoding (RFC 2045 alphabet).
 */
public final class Base64 {
	/**
	 * @param lineSep true to break the output into lines of 76 characters (with "\r\n"), false for
	 *            one line.
	 */
	public static String encodeToString(byte[] bytes, boolean lineSep) {
		java.util.Base64.Encoder encoder = lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(bytes);
	}

	private Base64() {
	}
}
