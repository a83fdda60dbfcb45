package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.Date;

/**
 * The leaderboards manager's side the SDK itself uses.
 */
public interface RaveCoreLeaderboards {
	public void submitScoreDirect(String leaderboardKey, int score, Date timestamp, RaveCompletionListener listener);
}
