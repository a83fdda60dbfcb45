package co.midalor.sdk.core;

/**
 * A score on a leaderboard and its position.
 */
public interface RaveScore {
	public int getScore();

	public int getPosition();

	public String getUserRaveId();

	public String getUserDisplayName();

	public String getUserPictureURL();
}
