package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Reads a page of a leaderboard's scores (GET me/application/leaderboards/{key}/scores, or
 * …/friends_scores with friends only); the query holds page, page_size, user_uuid, score, adjacent.
 */
public class GetLeaderboardScores extends AbsNetworkAction<Object> {

	private String leaderboardKey;
	private boolean withFriends;

	public GetLeaderboardScores() {
	}

	public GetLeaderboardScores(String leaderboardKey, boolean withFriends) {
		super("application/leaderboards/" + leaderboardKey + (withFriends ? "/friends_scores" : "/scores"), ActionMethod.GET,
				GetLeaderboardScoresResponseEntity.class);
		this.leaderboardKey = leaderboardKey;
		this.withFriends = withFriends;
	}

	public String getLeaderboardKey() {
		return leaderboardKey;
	}

	public boolean getWithFriends() {
		return withFriends;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		leaderboardKey = (String) input.readObject();
		withFriends = input.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(leaderboardKey);
		output.writeBoolean(withFriends);
	}
}
