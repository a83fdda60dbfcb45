package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;

/**
 * A RaveContact over a contact of the server (a user with its sources).
 */
public class RaveContactImpl implements RaveContact {

	private final Contact contact;

	public RaveContactImpl(Contact contact) {
		this.contact = contact;
	}

	@Override
	public RaveUser getUser() {
		return contact.user != null ? new RaveUserImpl(contact.user) : null;
	}

	@Override
	public String getDisplayName() {
		return contact.user != null ? contact.user.getDisplayName() : null;
	}

	@Override
	public String getPictureURL() {
		return contact.user != null ? contact.user.getPImageUrl() : null;
	}

	@Override
	public String getExternalId() {
		return contact.user != null ? contact.user.getThirdPartyId() : null;
	}

	@Override
	public String getEmail() {
		return contact.user != null ? contact.user.getEmail() : null;
	}

	@Override
	public boolean isFacebook() {
		return contact.source != null && contact.source.contains("facebook");
	}

	@Override
	public boolean isGoogle() {
		return contact.source != null && contact.source.contains("google");
	}
}
