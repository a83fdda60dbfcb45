package co.midalor.sdk.ui.widget.gplus;

import co.midalor.sdk.ui.widget.RaveLoginWidgetBuilder;

/**
 * &lt;sign-in-with-gplus-widget&gt;: signs in with the Gplus connect plugin.
 */
public class GplusLoginWidgetBuilder extends RaveLoginWidgetBuilder {

	public GplusLoginWidgetBuilder() {
		super("Gplus");
	}
}
