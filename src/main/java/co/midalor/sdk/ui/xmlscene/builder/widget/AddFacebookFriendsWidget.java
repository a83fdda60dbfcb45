package co.midalor.sdk.ui.xmlscene.builder.widget;

/**
 * &lt;add-fb-friends-widget&gt;: a find-friends widget for the Facebook connect plugin.
 */
public class AddFacebookFriendsWidget extends RaveConnectFriendsWidget {

	public AddFacebookFriendsWidget() {
		setPluginKeyName("Facebook");
	}
}
