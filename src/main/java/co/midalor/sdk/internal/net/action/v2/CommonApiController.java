package co.midalor.sdk.internal.net.action.v2;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.HashMap;
import java.util.Map;

/**
 * The action layer's application-wide controller: achievements, leaderboards, game
 * recommendations, gift content of outside ids.
 */
public class CommonApiController extends AbsApiController<ICommonApiResponseProcessor> {

	public static class GetAchievements extends AbsNetworkAction<Object> {
		public GetAchievements() {
			this("");
		}

		public GetAchievements(String appId) {
			super(appId + "/achievements", ActionMethod.GET, GetAchievementsResponseEntity.class);
		}
	}

	public static class GetLeaderboards extends AbsNetworkAction<Object> {
		public GetLeaderboards() {
			this("");
		}

		public GetLeaderboards(String path) {
			super(path, ActionMethod.GET, GetLeaderboardsResponseEntity.class);
		}
	}

	public static class GetGameRecommendations extends AbsNetworkAction<Object> {
		public GetGameRecommendations() {
			this("");
		}

		public GetGameRecommendations(String appId) {
			super(appId + "/recommendations", ActionMethod.GET, GetGameRecommendationsResponseEntity.class);
		}
	}

	public static class GetGiftContent extends AbsNetworkAction<Object> {
		public GetGiftContent() {
			this("");
		}

		public GetGiftContent(String path) {
			super(path, ActionMethod.GET, GetGiftContentResponseEntity.class);
		}
	}

	public static class DeleteGiftContent extends AbsNetworkAction<Object> {
		public DeleteGiftContent() {
			this("");
		}

		public DeleteGiftContent(String path) {
			super(path, ActionMethod.DELETE, DeleteGiftContentResponseEntity.class);
		}
	}

	protected CommonApiController(Handler responseHandler, IActionController actionController) {
		super(responseHandler, actionController, "applications");
	}

	@Override
	public int getScheduledActionId(IAction<?> action) {
		return action.hashCode();
	}

	public int getAchievements(String appId) {
		return initAction(new GetAchievements(appId));
	}

	public int getLeaderboards(String appId) {
		return initAction(new GetLeaderboards(appId + "/leaderboards"));
	}

	public int getLeaderboard(String leaderboardKey, String scope) {
		GetLeaderboards action = new GetLeaderboards("leaderboards/" + leaderboardKey);
		if (scope != null) {
			Map<String, String> query = new HashMap<String, String>();
			query.put("scope", scope);
			action.prepareAction(query);
		}
		return initAction(action);
	}

	public int getGameRecommedations(String appId, int offset, int limit) {
		GetGameRecommendations action = new GetGameRecommendations(appId);
		Map<String, String> query = new HashMap<String, String>();
		query.put("offset", Integer.toString(offset));
		query.put("limit", Integer.toString(limit));
		action.prepareAction(query);
		return initAction(action);
	}

	public int fetchGiftTypeForExternalId(String giftType, String giftId) {
		return initAction(new GetGiftContent("gift_types/" + giftType + "/external/" + giftId));
	}

	public int detachGiftTypeForExternalId(String giftType, String giftId) {
		return initAction(new DeleteGiftContent("gift_types/" + giftType + "/external/" + giftId));
	}
}
