package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Activity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The activities of a query and the server's time.
 */
public class ContainerForGetActivitiesByQueryResponseEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private Date currentTime;
	private List<Activity> activities;

	public Date getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Date currentTime) {
		this.currentTime = currentTime;
	}

	public List<Activity> getActivities() {
		return activities;
	}

	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}
}
