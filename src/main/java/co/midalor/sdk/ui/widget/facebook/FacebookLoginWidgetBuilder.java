package co.midalor.sdk.ui.widget.facebook;

import co.midalor.sdk.ui.widget.RaveLoginWidgetBuilder;

/**
 * &lt;sign-in-with-facebook-widget&gt;: signs in with the Facebook connect plugin.
 */
public class FacebookLoginWidgetBuilder extends RaveLoginWidgetBuilder {

	public FacebookLoginWidgetBuilder() {
		super("Facebook");
	}
}
