package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.internal.dao.Leaderboard;

/**
 * A RaveLeaderboard over the database's Leaderboard row.
 */
public class RaveLeaderboardImpl implements RaveLeaderboard {

	private final Leaderboard leaderboard;

	public RaveLeaderboardImpl(Leaderboard leaderboard) {
		this.leaderboard = leaderboard;
	}

	@Override
	public String getKey() {
		return leaderboard.getKey();
	}

	@Override
	public String getName() {
		return leaderboard.getName();
	}

	@Override
	public String getDescription() {
		return leaderboard.getDescription();
	}

	@Override
	public Integer getHighScore() {
		return leaderboard.getHighScore();
	}

	@Override
	public Integer getGlobalPosition() {
		return leaderboard.getGlobalPosition();
	}

	@Override
	public Integer getFriendsPosition() {
		return leaderboard.getContactsPosition();
	}

	@Override
	public boolean isAscending() {
		return leaderboard.getIsAsc();
	}
}
