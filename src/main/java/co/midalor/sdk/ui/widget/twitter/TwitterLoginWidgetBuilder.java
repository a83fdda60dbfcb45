package co.midalor.sdk.ui.widget.twitter;

import co.midalor.sdk.ui.widget.RaveLoginWidgetBuilder;

/**
 * &lt;sign-in-with-twitter-widget&gt;: signs in with the Twitter connect plugin.
 */
public class TwitterLoginWidgetBuilder extends RaveLoginWidgetBuilder {

	public TwitterLoginWidgetBuilder() {
		super("Twitter");
	}
}
