package it.melravel.appdna.android.profiling;

import java.util.Date;

/**
 * An interface to storage for simple usage statistics,
 * specifically for the main (only) application. This class' nomenclature focuses
 * on usage "sessions": a contiguous use of the application beginning from the
 * application's start and continuing until it becomes idle.
 * <p>
 * The stats provides aggregated information about:
 * <ul>
 * <li>How many sessions were launched.</li>
 * <li>The average duration of each session.</li>
 * <li>The date on which statistics were first started.</li>
 * </ul></p>
 */
public interface UsageSessionStats {
	/**
	 * @return The number of sessions logged. (i.e. How many times this application was
	 * 			run.)
	 */
	public int getSessionCount();
	
	/**
	 * @return The session's average duration. (i.e. How long on average this application
	 * 			was used.)
	 */
	public double getAverageDurationMillis();
	
	/**
	 * Provides the date when usage statistics started to be collected.
	 * @return The date on which statistics began to be collected, or
	 *         <code>null</code> if none is stored.
	 */
	public Date getStartDate();
	
	/**
	 * Adds the specified (completed) session
	 * @param durationMillis The session's duration, in millis.
	 */
	public void addSession(long durationMillis);
	
	/**
	 * Resets the statistics, clearing any current values and
	 * restarting session stat tracking.
	 */
	public void reset();
}
