package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;facebook-connect-widget&gt;: a connect widget for the Facebook connect plugin.
 */
public class FacebookConnectWidget extends RaveConnectWidget {

	public FacebookConnectWidget() {
		setPluginKeyName("Facebook");
	}
}
