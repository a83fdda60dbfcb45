package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;add-phone-contacts-widget&gt;: a find-friends widget for the Phonebook connect plugin.
 */
public class AddPhoneContactsWidget extends RaveConnectFriendsWidget {

	public AddPhoneContactsWidget() {
		setPluginKeyName("Phonebook");
	}
}
