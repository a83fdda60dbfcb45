package co.midalor.sdk.core;

/**
 * A user and the app data key selected for that user.
 */
public class RaveAppDataKeyUserPair {

	private final String userRaveId;
	private final String appDataKey;

	public RaveAppDataKeyUserPair(String userRaveId, String appDataKey) {
		this.userRaveId = userRaveId;
		this.appDataKey = appDataKey;
	}

	public String getUserRaveId() {
		return userRaveId;
	}

	public String getAppDataKey() {
		return appDataKey;
	}
}
