// Stand-in: a class of the appdna library's android.common package, missing from the sources; written from its callers.
package it.melravel.appdna.android.common;

import java.util.Locale;

/**
 * Settings shared across the library's classes.
 */
public interface BuildSettings {
	/**
	 * The locale for debug strings, so numbers read the same on every device.
	 */
	public static final Locale DEBUG_FORMATTING_LOCALE = Locale.US;
}
