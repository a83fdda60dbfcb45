package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Where contacts come from; some sources carry extra data (e.g. a server auth code) with the request.
 */
public enum ContactsSource {
	PHONEBOOK("phonebook"),
	FACEBOOK("facebook"),
	GOOGLE("google");

	private final String name;
	private String extraData;

	private ContactsSource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ContactsSource setExtraData(String extraData) {
		this.extraData = extraData;
		return this;
	}

	public String getExtraData() {
		return extraData;
	}
}
