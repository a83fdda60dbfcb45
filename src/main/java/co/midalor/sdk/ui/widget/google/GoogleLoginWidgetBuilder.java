package co.midalor.sdk.ui.widget.google;

import co.midalor.sdk.ui.widget.RaveLoginWidgetBuilder;

/**
 * &lt;sign-in-with-google-widget&gt;: signs in with the Google connect plugin.
 */
public class GoogleLoginWidgetBuilder extends RaveLoginWidgetBuilder {

	public GoogleLoginWidgetBuilder() {
		super("Google");
	}
}
