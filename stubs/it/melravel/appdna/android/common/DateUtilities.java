// Stand-in: a class of the appdna library's android.common package, missing from the sources; written from its callers.
package it.melravel.appdna.android.common;

/**
 * Converts spans of seconds, hours and days into milliseconds. Not final: classes that use the
 * conversions much extend it.
 */
public class DateUtilities {
	public static long secondsInMillis(int seconds) {
		return seconds * 1000L;
	}

	public static long hoursInMillis(int hours) {
		return hours * 60L * 60L * 1000L;
	}

	public static long daysInMillis(int days) {
		return days * 24L * 60L * 60L * 1000L;
	}
}
