package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;google-connect-widget&gt;: a connect widget for the Google connect plugin.
 */
public class GoogleConnectWidget extends RaveConnectWidget {

	public GoogleConnectWidget() {
		setPluginKeyName("Google");
	}
}
