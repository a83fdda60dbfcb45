// Stand-in: a class of the appdna library's android.common package, missing from the sources; written from its callers.
package it.melravel.appdna.android.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared date formats.
 */
public final class DateFormatter {
	/**
	 * ISO 8601 in UTC, as AWS signed requests take their Timestamp, e.g. "2013-05-01T10:00:00Z".
	 */
	public static final DateFormat ISO8601 = createIso8601();

	private static DateFormat createIso8601() {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private DateFormatter() {
	}
}
