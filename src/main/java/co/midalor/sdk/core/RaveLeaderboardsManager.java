package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

/**
 * The app's leaderboards: fetch, submit scores, read scores and positions.
 */
public interface RaveLeaderboardsManager {
	public void updateLeaderboards(RaveCompletionListener listener);

	public List<RaveLeaderboard> getLeaderboards();

	public RaveLeaderboard getLeaderboard(String key);

	public void updateLeaderboard(String key, RaveCompletionListener listener);

	public void submitScore(String leaderboardKey, int score, RaveCompletionListener listener);

	public List<RaveScore> getLeaderboardScores(RaveLeaderboardsRequest request);

	public Integer getHighScore(String leaderboardKey);

	public Integer getGlobalPosition(String leaderboardKey);

	public Integer getFriendsPosition(String leaderboardKey);
}
