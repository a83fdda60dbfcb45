package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;gplus-connect-widget&gt;: a connect widget for the Gplus connect plugin.
 */
public class GPlusConnectWidget extends RaveConnectWidget {

	public GPlusConnectWidget() {
		setPluginKeyName("Gplus");
	}
}
