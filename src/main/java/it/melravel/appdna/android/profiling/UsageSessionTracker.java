package it.melravel.appdna.android.profiling;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import it.melravel.appdna.android.common.DateUtilities;
import it.melravel.appdna.android.log.Logger;
import it.melravel.appdna.android.log.Manager;

/**
 * Detects sessions by posting a heartbeat every 10 s on the constructing thread's Handler. A
 * missed or late heartbeat means the previous session has ended.
 */
public class UsageSessionTracker extends DateUtilities {
	@SuppressWarnings ("unused")
	private static final String							TAG = UsageSessionTracker.class.getSimpleName();
	
	private static final Logger.Scoped					logger = Manager.getMainLogger().scopedTo(TAG);
	private static final long							HEARTBEAT_PERIOD_MILLIS = secondsInMillis(10);
	/**
	 * A heartbeat arriving more than 4 s away from its expected time, early or late, starts a new
	 * session.
	 */
	private static final long							NEW_SESSION_VARIANCE = secondsInMillis(4);
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so that thread must have one.
	 */
	private final Handler								handler = new Handler();
	private final Runnable								heartbeatRunnable = new Runnable() {
																				@Override
																				public void run() {
																					checkHeartbeat();
																				}
																			};
	private final UsageSessionStats						statsStorage;
	private final HeartbeatTrackingStorage				heartbeatTrackingStorage;
	private static UsageSessionTracker					mainTracker;
	
	/**
	 * Gets the main (singleton) UsageSessionTracker, creating it on first use.
	 * @param context The application's context.
	 * @return The UsageSessionTracker.
	 */
	public static UsageSessionTracker getOrCreateMainTracker(Context context) {
		// Lazy creation without synchronization; concurrent first calls could build two trackers.
		if (mainTracker == null) {
			mainTracker = new UsageSessionTracker(context);
		}
		return mainTracker;
	}

	interface HeartbeatTrackingStorage {
		/**
		 * Returned by the timestamp getters when a key is absent.
		 */
		public static final long NO_TIMESTAMP = -1;
		public boolean hasExistingSessionTimestamps();
		public long getSessionStartTimestamp();
		public long getLatestHeartbeatTimestamp();
		
		public void setSessionStartTimestamp(long timestamp);
		public void setLatestHeartbeatTimestamp(long timestamp);
	}
	
	/**
	 * Main constructor for a UsageSessionTracker instance.
	 * @param applicationContext The application's context.
	 */
	UsageSessionTracker(Context applicationContext) {
		SharedPreferencesUsageSessionStorage usageStats = new SharedPreferencesUsageSessionStorage(applicationContext);
		statsStorage = usageStats;
		heartbeatTrackingStorage = usageStats;

		logger.d("UsageSessionTracker constructed");
		
		// The previous run's timestamps must be tallied before storeSessionStart overwrites them;
		// reversing these steps would lose that session.
		logExistingSessionToStats();
		storeSessionStart();
		
		restartHeartbeat();
	}
	
	public UsageSessionStats getStats() {
		return statsStorage;
	}

	private void restartHeartbeat() {
		handler.removeCallbacks(heartbeatRunnable);
		handler.postDelayed(heartbeatRunnable, HEARTBEAT_PERIOD_MILLIS);
	}

	private void storeSessionStart() {
		// elapsedRealtime counts from boot, so timestamps stored before a reboot can exceed new
		// ones. That is why the duration below can go negative.
		final long timestamp = SystemClock.elapsedRealtime();
		heartbeatTrackingStorage.setSessionStartTimestamp(timestamp);
		heartbeatTrackingStorage.setLatestHeartbeatTimestamp(timestamp);
		
		logger.d("storeSessionStart: beginning new session at timestamp=" + timestamp);
	}
	
	private void logExistingSessionToStats() {
		if (!heartbeatTrackingStorage.hasExistingSessionTimestamps()) {
			logger.d("logExistingSessionToStats: skipping since no existing timestamps found");
		}
		else {
			// Example: start 1000, latest 31000 gives 31000 - 1000 + 10000 = 40000 ms.
			long duration = heartbeatTrackingStorage.getLatestHeartbeatTimestamp() - 
							heartbeatTrackingStorage.getSessionStartTimestamp() +
							HEARTBEAT_PERIOD_MILLIS;  // Add back the last heartbeat's span
			//  May sometimes be negative, so clamp it at zero
			duration = Math.max(0, duration);
			logger.d("logExistingSessionToStats: logging session with duration=" + duration);
			statsStorage.addSession(duration);
		}
	}

	/**
	 * Checks the "heartbeat" by getting the current system timestamp and comparing it
	 * with the expected next heartbeat; a large deviation starts a new session.
	 */
	private void checkHeartbeat() {
		final long newTimestamp = SystemClock.elapsedRealtime();
		// Example: latest 50000 expects 60000; a heartbeat at 65000 (delta 5000 > 4000) starts a
		// new session.
		final long expectedHeartbeatTimestamp = heartbeatTrackingStorage.getLatestHeartbeatTimestamp() + HEARTBEAT_PERIOD_MILLIS;

		if ( Math.abs(expectedHeartbeatTimestamp - newTimestamp) > NEW_SESSION_VARIANCE ) {
			logger.d(String.format("checkHeartbeat: Session ended expectedTimestamp=%d currentTimestamp=%d delta=%d > NEW_SESSION_VARIANCE=%d",
											expectedHeartbeatTimestamp, newTimestamp, Math.abs(expectedHeartbeatTimestamp - newTimestamp),
											NEW_SESSION_VARIANCE));
			
			// New session: tally the last stats
			logExistingSessionToStats();
			// Store the new session detection and begin
			storeSessionStart();
		}
		else {
			// Set new timestamp since we are continuing along
			heartbeatTrackingStorage.setLatestHeartbeatTimestamp(newTimestamp);

			logger.v("checkHeartbeat: continuing after storing latest heartbeat=" + newTimestamp);
		}
		
		// In all cases, check in again in HEARTBEAT_PERIOD_MILLIS:
		restartHeartbeat();
	}
}
