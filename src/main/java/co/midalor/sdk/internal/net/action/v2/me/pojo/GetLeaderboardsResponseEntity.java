package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.util.List;

/**
 * The server's reply to the action of the same name.
 */
public class GetLeaderboardsResponseEntity extends BaseResponseEntity<List<Leaderboard>> {
	private static final long serialVersionUID = 1L;
}
