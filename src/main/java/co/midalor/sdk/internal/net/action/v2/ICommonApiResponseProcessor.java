package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;

/**
 * Receives the application-wide ("applications" controller) results.
 */
public interface ICommonApiResponseProcessor extends IBaseResponseProcessor {
	public void GetAchievements(GetAchievementsResponseEntity data);

	public void GetLeaderboards(GetLeaderboardsResponseEntity data);

	public void GetGameRecommendations(GetGameRecommendationsResponseEntity data);

	public void GetGiftContent(GetGiftContentResponseEntity data);

	public void DeleteGiftContent(DeleteGiftContentResponseEntity data);
}
