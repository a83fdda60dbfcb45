/*
 * Keeps usage-session statistics and heartbeat timestamps together in one private
 * SharedPreferences file, serving as both the UsageSessionStats and the HeartbeatTrackingStorage
 * for UsageSessionTracker. The tracker writes a session start and later heartbeat timestamps
 * through the setters. When it detects a finished session, it turns their span into a duration and
 * passes it to addSession, which folds it into the stored count and cumulative duration. Each
 * write commits at once. The average is never stored; it is derived on each read.
 */
package it.melravel.appdna.android.profiling;

import android.content.Context;
import android.content.SharedPreferences;

import it.melravel.appdna.android.common.BuildSettings;
import it.melravel.appdna.android.log.Logger;
import it.melravel.appdna.android.log.Manager;

import java.util.Date;

class SharedPreferencesUsageSessionStorage extends SharedPreferenceAccessor implements
													UsageSessionStats, UsageSessionTracker.HeartbeatTrackingStorage, BuildSettings {
	@SuppressWarnings ("unused")
	private static final String							TAG = SharedPreferencesUsageSessionStorage.class.getSimpleName();

	/**
	 * Opened through the superclass constructor with the default MODE_PRIVATE access mode.
	 */
	private static final String							SHARED_PREFERENCE_NAME = "it.melravel.appdna.profiling.usagesessionstats.main";
	private static final Logger.Scoped					logger = Manager.getMainLogger().scopedTo(TAG);

	/**
	 * The count is stored as an int, the cumulative duration and heartbeat timestamps as longs,
	 * and the start date as an ISO8601 string written by editorPutDate.
	 */
	private static class PreferenceName {
		public static final String						SESSION_COUNT = "sessionCount";
		public static final String						SESSION_CUMULATIVE_DURATION = "sessionCumulativeDuration";
		public static final String						STATS_START_DATE = "statsStartDate";
		public static final String						HEARTBEAT_TIMESTAMP_SESSION_START = "heartbeatTimestampSessionStart";
		public static final String						HEARTBEAT_TIMESTAMP_LATEST = "heartbeatTimestampLatest";
	}
	
	SharedPreferencesUsageSessionStorage(Context context) {
		super(context, SHARED_PREFERENCE_NAME);
	}

	public int getSessionCount() {
		return sharedPreferences.getInt(PreferenceName.SESSION_COUNT, 0);
	}
	
	/**
	 * The count is zero-checked first, so an empty store returns 0 rather than dividing by zero.
	 * Otherwise the long total is widened to double before dividing, which keeps fractions: a
	 * 10001 ms total over 2 sessions gives 5000.5.
	 */
	public double getAverageDurationMillis() {
		final int sessionCount = getSessionCount();
		
		final double result;
		if (sessionCount == 0) {
			result = 0;
		}
		else {
			final double cumulativeSessionDuration = sharedPreferences.getLong(PreferenceName.SESSION_CUMULATIVE_DURATION, 0);
			result = cumulativeSessionDuration / sessionCount;
		}
		
		return result;
	}

	public Date getStartDate() {
		return readDate(PreferenceName.STATS_START_DATE);
	}

	/**
	 * Reads the current count and total, then writes both incremented values in one commit.
	 * Passing null leaves the stored start date untouched.
	 */
	public void addSession(long durationMillis) {
		updateStats(getSessionCount() + 1, getCumulativeDuration() + durationMillis, null);
	}
	
	/**
	 * Zeroes both counters and restamps the start date to now. The heartbeat timestamps are left
	 * as they are.
	 */
	public void reset() {
		updateStats(0, 0, new Date());
	}
	
	protected long getCumulativeDuration() {
		return sharedPreferences.getLong(PreferenceName.SESSION_CUMULATIVE_DURATION, 0);
	}
	
	/**
	 * A null startDate keeps whatever date is already stored. The return value is the editor's
	 * commit result.
	 */
	protected boolean updateStats(int sessionCount, long totalDuration, Date startDate) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt(PreferenceName.SESSION_COUNT, sessionCount);
		editor.putLong(PreferenceName.SESSION_CUMULATIVE_DURATION, totalDuration);
		if (startDate != null) {
			editorPutDate(editor, PreferenceName.STATS_START_DATE, startDate);
		}
		
		return editor.commit();
	}

	/**
	 * Both keys must be present. The tracker uses this to decide whether there is a previous
	 * session to tally.
	 */
	public boolean hasExistingSessionTimestamps() {
		return (sharedPreferences.contains(PreferenceName.HEARTBEAT_TIMESTAMP_SESSION_START) &&
				sharedPreferences.contains(PreferenceName.HEARTBEAT_TIMESTAMP_LATEST));
	}

	public long getSessionStartTimestamp() {
		// Returns NO_TIMESTAMP (-1) when the key was never written.
		return sharedPreferences.getLong(PreferenceName.HEARTBEAT_TIMESTAMP_SESSION_START, NO_TIMESTAMP);
	}

	public void setSessionStartTimestamp(long timestamp) {
		setLong(PreferenceName.HEARTBEAT_TIMESTAMP_SESSION_START, timestamp);
		// The first recorded session start also seeds the stats start date if none exists yet;
		// this is a separate commit.
		if (getStartDate() ==  null) {
			setDate(PreferenceName.STATS_START_DATE, new Date());
		}
	}

	public long getLatestHeartbeatTimestamp() {
		return sharedPreferences.getLong(PreferenceName.HEARTBEAT_TIMESTAMP_LATEST, NO_TIMESTAMP);
	}

	public void setLatestHeartbeatTimestamp(long timestamp) {
		setLong(PreferenceName.HEARTBEAT_TIMESTAMP_LATEST, timestamp);
	}

	@Override
	public String toString() {
		return toString(ToStringStyle.ALL);
	}
	
	/**
	 * ALL concatenates the other two styles. HEARTBEAT_TIMESTAMPS is handled by the default
	 * branch.
	 */
	protected String toString(ToStringStyle stringStyle) {
		final String result;

		switch (stringStyle) {
			case ALL:
				result = toString(ToStringStyle.SESSION_STATS) + " " +
							toString(ToStringStyle.HEARTBEAT_TIMESTAMPS);
				break;
			case SESSION_STATS:
				result = String.format(DEBUG_FORMATTING_LOCALE,
										"Session stats: startDate=%s sessionCount=%d cumulativeDuration=%d",
										String.valueOf(getStartDate()), getSessionCount(), getCumulativeDuration());
				break;

			// Heartbeat timestamps are default:
			default:
				result = String.format(DEBUG_FORMATTING_LOCALE,
										"Heartbeat: available=%s sessionStart=%d latest=%d",
										Boolean.toString(hasExistingSessionTimestamps()), getSessionStartTimestamp(),
										getLatestHeartbeatTimestamp());
				break;
		}
		
		return result;
	}
	
	protected static enum ToStringStyle {
		ALL,
		SESSION_STATS,
		HEARTBEAT_TIMESTAMPS,
	}
}
