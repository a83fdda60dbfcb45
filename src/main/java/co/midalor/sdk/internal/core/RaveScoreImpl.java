package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.dao.Score;

/**
 * A RaveScore over the database's Score row; its position can be moved when the local high score
 * is placed among the server's scores.
 */
public class RaveScoreImpl implements RaveScore {

	private final Score score;
	private Integer position;

	public RaveScoreImpl(Score score) {
		this.score = score;
	}

	public void overridePosition(int position) {
		this.position = position;
	}

	@Override
	public int getScore() {
		return score.getScore() != null ? score.getScore() : 0;
	}

	@Override
	public int getPosition() {
		if (position != null) {
			return position;
		}
		return score.getPosition() != null ? score.getPosition() : 0;
	}

	@Override
	public String getUserRaveId() {
		return score.getUserUuid();
	}

	@Override
	public String getUserDisplayName() {
		return score.getUserDisplayName();
	}

	@Override
	public String getUserPictureURL() {
		return score.getUserProfileImageUrl();
	}
}
