package co.midalor.sdk.internal.net.action.v2.pojo;

import co.midalor.sdk.internal.dao.Application;

import java.io.Serializable;
import java.util.List;

/**
 * The server's reply to GetGameRecommendations: {"data": {"applications": […]}}.
 */
public class GetGameRecommendationsResponseEntity extends BaseResponseEntity<GetGameRecommendationsResponseEntity.Applications> {
	private static final long serialVersionUID = 1L;

	public static class Applications implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<Application> applications;

		public List<Application> getApplications() {
			return applications;
		}

		public void setApplications(List<Application> applications) {
			this.applications = applications;
		}
	}

	public List<Application> getApplications() {
		return getData() != null ? getData().getApplications() : null;
	}
}
