package co.midalor.sdk.core;

/**
 * A contact of the current user: a user of the service, or someone from an outside address book.
 */
public interface RaveContact {

	public RaveUser getUser();

	public String getDisplayName();

	public String getPictureURL();

	public String getExternalId();

	public String getEmail();

	public boolean isFacebook();

	public boolean isGoogle();
}
