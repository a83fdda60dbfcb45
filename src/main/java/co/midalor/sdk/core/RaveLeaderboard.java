package co.midalor.sdk.core;

/**
 * A leaderboard of the app, with the current user's high score and positions.
 */
public interface RaveLeaderboard {
	public String getKey();

	public String getName();

	public String getDescription();

	public Integer getHighScore();

	public Integer getGlobalPosition();

	public Integer getFriendsPosition();

	public boolean isAscending();
}
