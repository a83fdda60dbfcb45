package co.midalor.sdk.internal.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;

import java.util.Date;

/**
 * A RaveUser over the database's User row.
 */
public class RaveUserImpl implements RaveUser {

	private User userData;

	public RaveUserImpl(User userData) {
		this.userData = userData;
	}

	public void setUserData(User userData) {
		this.userData = userData;
	}

	public User getDaoUser() {
		return userData;
	}

	@Override
	public String getRaveId() {
		return userData.getUuid();
	}

	@Override
	public String getUsername() {
		return userData.getUsername();
	}

	@Override
	public String getDisplayName() {
		return userData.getDisplayName();
	}

	@Override
	public String getRealName() {
		return userData.getName();
	}

	@Override
	public String getEmail() {
		return userData.getEmail();
	}

	@Override
	public String getGender() {
		return userData.getGender();
	}

	@Override
	public Date getBirthdate() {
		return userData.getBirthdate();
	}

	@Override
	public String getPictureURL() {
		return userData.getPImageUrl();
	}

	@Override
	public String getFacebookId() {
		return userData.getFbUid();
	}

	@Override
	public String getGoogleId() {
		return userData.getGoogleUid();
	}

	@Override
	public String getTwitterId() {
		return userData.getTwUid();
	}

	@Override
	public String getThirdPartyId() {
		return userData.getThirdPartyId();
	}

	/** The current user is a guest while signed in with no connect plugin; others are never guests. */
	@Override
	public boolean isGuest() {
		RaveMetaUser meta = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
		return meta != null && getRaveId() != null && getRaveId().equals(meta.getRaveId()) && meta.isGuest();
	}

	@Override
	public RaveUserState getAccountState() {
		if (isGuest()) {
			return Boolean.TRUE.equals(userData.getIsConfirmed()) ? RaveUserState.PERSONALIZED : RaveUserState.ANONYMOUS;
		}
		return RaveUserState.AUTHENTICATED;
	}
}
