package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.ui.RaveConnectController;
import co.midalor.sdk.ui.RaveConnectFriendsController;

/**
 * A connect widget that finds the user's friends through its plugin: toggling gets the friends
 * (connecting first if needed) or forgets them; the connect view shows while they are not
 * downloaded, the disconnect view once they are.
 */
public class RaveConnectFriendsWidget extends RaveConnectWidget
		implements RaveConnectFriendsController.RaveConnectFriendsStateObserver {

	private RaveConnectFriendsController friendsController;
	private RaveSceneContext sceneContext;
	private String contactsAddedMessage;

	@Override
	public void init(RaveSceneContext sceneContext, RaveConnectController connectController,
			RaveConnectWidgetUIObserver connectViewListener) {
		super.init(sceneContext, connectController, connectViewListener);
		this.sceneContext = sceneContext;
		if (connectController instanceof RaveConnectFriendsController) {
			friendsController = (RaveConnectFriendsController) connectController;
			// The friends controller follows its own connect states and reports friend states here.
			friendsController.setObserver(friendsController);
			friendsController.setFriendsObserver(this);
		}
	}

	@Override
	public void onFindFriendsStateChanged(RaveConnectFriendsController.RaveFindFriendsState state) {
		if (state != RaveConnectFriendsController.RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING) {
			showDownloaded(state == RaveConnectFriendsController.RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
		}
	}

	private void showDownloaded(boolean downloaded) {
		View connectView = sceneContext.findViewByXMLId("connect-view-" + friendsController.getPluginKeyName());
		View disconnectView = sceneContext.findViewByXMLId("disconnect-view-" + friendsController.getPluginKeyName());
		if (connectView != null) {
			connectView.setVisibility(downloaded ? View.GONE : View.VISIBLE);
		}
		if (disconnectView != null) {
			disconnectView.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void toggle() {
		if (friendsController == null) {
			super.toggle();
		} else if (friendsController.getDownloaded()) {
			friendsController.attemptForgetFriends();
		} else {
			friendsController.attemptGetFriends();
		}
	}

	public void setContactsAddedMessage(String contactsAddedMessage) {
		this.contactsAddedMessage = contactsAddedMessage;
	}
}
