package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveClickGroup;
import co.midalor.sdk.ui.RaveConnectController;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Pegasus Widget to Connect / Disconnect the Player from Rave.
 *
 */
public class RaveConnectWidget extends AbsPWidgetBuilder implements RaveConnectController.RaveConnectStateObserver {

	/**
	 * [rave-connect-widget] Tag to inflate a Rave Connect Widget.
	 */
	public static final String PEGASUS_XML_TAG = "rave-connect-widget";

	private View connectView;
	private View disconnectView;
	private String pluginKeyName;
	private String connectedMessage;
	private RaveConnectController connectController;
	private RaveConnectWidgetUIObserver uiObserver;
	private RaveClickGroup clickGroup;

	/**
	 * Update the UI every time the Connect process changes state.
	 *
	 * @param connectState Connect State.
	 */
	@Override
	public void onConnectStateChanged(RaveConnectController.ConnectState connectState) {
		updateUI(connectState);
	}

	/**
	 * Looks up the connect and disconnect views and registers this widget as the controller's observer.
	 *
	 * @param sceneContext        Current RaveSceneContext.
	 * @param connectController   Current RaveConnectController.
	 * @param connectViewListener Listener to observe changes Updates on Rave Connect Widget.
	 */
	public void init(RaveSceneContext sceneContext, RaveConnectController connectController, RaveConnectWidgetUIObserver connectViewListener) {

		// Fetch connect views
		connectView = sceneContext.findViewByXMLId("connect-view-" + pluginKeyName);
		disconnectView = sceneContext.findViewByXMLId("disconnect-view-" + pluginKeyName);

		this.connectController = connectController;
		// This widget becomes the controller's observer, so later state changes drive updateUI.
		connectController.setObserver(this);
		this.uiObserver = connectViewListener;
	}

	/**
	 * Update the UI of the plugin depending on connection status.
	 *
	 * @param connectState Current connect state.
	 */
	public void updateUI(RaveConnectController.ConnectState connectState) {
		// The plugin's ready state decides which view is shown. While disconnecting it is treated
		// as not ready, so the connect view appears before the disconnect finishes.
		boolean isPluginReady = MidaLor.isPluginReady(pluginKeyName);

		isPluginReady = isPluginReady && (connectState != RaveConnectController.ConnectState.CONNECT_STATE_DISCONNECTING);

		// Exactly one of the two views is visible at any time. Both views must exist, or this
		// throws.
		connectView.setVisibility(isPluginReady ? View.GONE : View.VISIBLE);
		disconnectView.setVisibility(!isPluginReady ? View.GONE : View.VISIBLE);

		if (uiObserver != null) {
			uiObserver.onWidgetToggle(isPluginReady);
		}

		// Re-enable clicks once connecting or disconnecting has finished
		if ((clickGroup != null) && ((connectState == RaveConnectController.ConnectState.CONNECT_STATE_CONNECTED) || (connectState == RaveConnectController.ConnectState.CONNECT_STATE_DISCONNECTED))) {
			clickGroup.enable();
		}
	}

	/**
	 * Connects if the plugin is not ready, otherwise disconnects.
	 * Does nothing while the click group is disabled.
	 */
	public void toggle() {

		// The click group acts as a re-entry guard. A tap during a pending connect or disconnect
		// is dropped. Without a group, repeated taps each start a new attempt.
		if (clickGroup != null) {
			if (!clickGroup.isEnabled) {
				return;
			}
			clickGroup.disable();
		}

		// Whether to connect or disconnect is decided from the plugin's ready state, not from the
		// last observed ConnectState.
		if (!MidaLor.isPluginReady(pluginKeyName)) {
			connectController.attemptConnect();
		} else {
			connectController.attemptDisconnect();
		}
	}

	public void setPluginKeyName(String pluginKeyNameAttributeValue) {
		this.pluginKeyName = pluginKeyNameAttributeValue;
	}

	public String getConnectedMessage() {
		return connectedMessage;
	}

	public void setConnectedMessage(String connectedMessage) {
		this.connectedMessage = connectedMessage;
	}

	public void setClickGroup(RaveClickGroup clickGroup) {
		this.clickGroup = clickGroup;
	}

	/**
	 * Observer notified when the widget switches between its connect and disconnect views.
	 */
	public interface RaveConnectWidgetUIObserver {
		void onWidgetToggle(boolean isVisible);
	}
}
