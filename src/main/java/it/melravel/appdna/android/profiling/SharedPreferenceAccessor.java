package it.melravel.appdna.android.profiling;

import android.content.Context;
import android.content.SharedPreferences;

import it.melravel.appdna.android.common.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * Thin wrapper over one SharedPreferences file; subclasses read through the protected field and
 * write through the helpers here, each of which commits synchronously.
 */
class SharedPreferenceAccessor {
	private static final int							DEFAULT_ACCESS_MODE = Context.MODE_PRIVATE;
	/**
	 * Dates are stored as formatted strings in this format, so readDate only understands values
	 * written by setDate or editorPutDate.
	 */
	private static final DateFormat						PREFERENCE_DATE_FORMAT = DateFormatter.ISO8601;

	protected final SharedPreferences					sharedPreferences;
	
	SharedPreferenceAccessor(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	/**
	 * Helper which fetches the SharedPreferences instance using an application context,
	 * then delegates to the SharedPreferences-based constructor.
	 * @param context Any valid context; we take only the application context.
	 * @param sharedPreferenceName The desired SharedPreference instance's name.
	 */
	SharedPreferenceAccessor(Context context, String sharedPreferenceName) {
		// Using the application context means the accessor never holds on to an Activity, even
		// though callers may pass one.
		this(context.getApplicationContext().getSharedPreferences(sharedPreferenceName, DEFAULT_ACCESS_MODE));
	}
	
	/**
	 * Helper which fetches the specified SharedPreferences instance using an application context,
	 * then delegates to the SharedPreferences-based constructor.
	 * @param context Any valid context; we take only the application context.
	 * @param sharedPreferenceName The desired SharedPreference instance's name.
	 * @param accessMode A mode constant from:
	 * 					{@link Context#MODE_PRIVATE}, {@link Context#MODE_WORLD_READABLE},
	 * 					{@link Context#MODE_WORLD_WRITEABLE}, {@link Context#MODE_MULTI_PROCESS}.
	 */
	SharedPreferenceAccessor(Context context, String sharedPreferenceName, int accessMode) {
		this(context.getApplicationContext().getSharedPreferences(sharedPreferenceName, accessMode));
	}

    protected boolean setLong(String preferenceName, long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(preferenceName, value);
		// commit() writes to disk synchronously and returns false if the write failed; callers may
		// ignore the result.
		return editor.commit();
	}
	
	/**
	 * Returns null both when the key is absent and when the stored string does not parse, so
	 * callers cannot tell those two cases apart.
	 */
	protected Date readDate(String preferenceName) {
		Date result = null;
		String dateStr = sharedPreferences.getString(preferenceName, null);
		if (dateStr != null) {
			try {
				result = PREFERENCE_DATE_FORMAT.parse(dateStr);
			} catch (ParseException e) {
				// noop - just return null
			}
		}
		return result;
	}
	
	protected boolean setDate(String preferenceName, Date value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editorPutDate(editor, preferenceName, value);
		return editor.commit();
	}
	
	/**
	 * Only stages the value on the editor; the caller must still commit, which lets several writes
	 * land together in one commit.
	 */
	protected static void editorPutDate(SharedPreferences.Editor editor, String preferenceName, Date value) {
		editor.putString(preferenceName, PREFERENCE_DATE_FORMAT.format(value));
	}
}
