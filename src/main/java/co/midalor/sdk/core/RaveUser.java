package co.midalor.sdk.core;

import java.util.Date;

/**
 * A user of the social service, as the SDK knows it (the current user or any other).
 */
public interface RaveUser {

	/** The state of the user's account. */
	public static enum RaveUserState {
		ANONYMOUS,
		PERSONALIZED,
		AUTHENTICATED
	}

	public String getRaveId();

	public String getUsername();

	public String getDisplayName();

	public String getRealName();

	public String getEmail();

	public String getGender();

	public Date getBirthdate();

	public String getPictureURL();

	public String getFacebookId();

	public String getGoogleId();

	public String getTwitterId();

	public String getThirdPartyId();

	public boolean isGuest();

	public RaveUserState getAccountState();
}
