package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;add-gplus-friends-widget&gt;: a find-friends widget for the Gplus connect plugin.
 */
public class AddGplusFriendsWidget extends RaveConnectFriendsWidget {

	public AddGplusFriendsWidget() {
		setPluginKeyName("Gplus");
	}
}
