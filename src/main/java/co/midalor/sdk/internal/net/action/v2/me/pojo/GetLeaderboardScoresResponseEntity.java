package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * The server's reply to GetLeaderboardScores: {"data": {"scores": […]}}.
 */
public class GetLeaderboardScoresResponseEntity extends BaseResponseEntity<GetLeaderboardScoresResponseEntity.ContainerForLeaderboardScores> {
	private static final long serialVersionUID = 1L;

	public static class ContainerForLeaderboardScores implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<Score> scores;

		public List<Score> getScores() {
			return scores;
		}

		public void setScores(List<Score> scores) {
			this.scores = scores;
		}
	}
}
