package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;

/**
 * A RaveContact over a contact of the server (a user with its sources), or over an outside
 * address book's entry.
 */
public class RaveContactImpl implements RaveContact {

	private final Contact contact;
	private final String externalId;
	private final String displayName;
	private final String pictureURL;

	public RaveContactImpl(Contact contact) {
		this.contact = contact;
		this.externalId = contact.user != null ? contact.user.getThirdPartyId() : null;
		this.displayName = contact.user != null ? contact.user.getDisplayName() : null;
		this.pictureURL = contact.user != null ? contact.user.getPImageUrl() : null;
	}

	/** A contact from an outside address book (e.g. "Google"), not (yet) known as a user of the service. */
	public RaveContactImpl(String source, String externalId, String displayName, String pictureURL) {
		this.contact = new Contact();
		this.contact.source = java.util.Collections.singletonList(source.toLowerCase());
		this.externalId = externalId;
		this.displayName = displayName;
		this.pictureURL = pictureURL;
	}

	@Override
	public RaveUser getUser() {
		return contact.user != null ? new RaveUserImpl(contact.user) : null;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getPictureURL() {
		return pictureURL;
	}

	@Override
	public String getExternalId() {
		return externalId;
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
