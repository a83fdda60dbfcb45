package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;twitter-connect-widget&gt;: a connect widget for the Twitter connect plugin.
 */
public class TwitterConnectWidget extends RaveConnectWidget {

	public TwitterConnectWidget() {
		setPluginKeyName("Twitter");
	}
}
