package co.midalor.sdk.internal.net.action.v2.pojo;

import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.net.proxy.ApplicationProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to GetGameRecommendations: {"data": {"applications": […]}}.
 */
public class GetGameRecommendationsResponseEntity extends BaseResponseEntity<GetGameRecommendationsResponseEntity.Applications> {
	private static final long serialVersionUID = 1L;

	public static class Applications implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<ApplicationProxy> applications;

		public List<ApplicationProxy> getApplications() {
			return applications;
		}

		public void setApplications(List<ApplicationProxy> applications) {
			this.applications = applications;
		}
	}

	public List<Application> getApplications() {
		return getData() != null && getData().getApplications() != null ? new ArrayList<Application>(getData().getApplications()) : null;
	}
}
