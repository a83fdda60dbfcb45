package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;phone-book-connect-widget&gt;: a connect widget for the Phonebook connect plugin.
 */
public class PhoneBookConnectWidget extends RaveConnectWidget {

	public PhoneBookConnectWidget() {
		setPluginKeyName("Phonebook");
	}
}
