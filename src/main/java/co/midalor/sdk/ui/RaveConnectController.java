package co.midalor.sdk.ui;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAuthenticationManager;

/**
 * Connects the current user to, or disconnects them from, one connect plugin and reports each
 * step to its observer.
 */
public class RaveConnectController {

	public static enum ConnectState {
		CONNECT_STATE_DISABLED,
		CONNECT_STATE_CONNECTING,
		CONNECT_STATE_CONNECTED,
		CONNECT_STATE_DISCONNECTING,
		CONNECT_STATE_DISCONNECTED
	}

	public interface RaveConnectStateObserver {
		public void onConnectStateChanged(ConnectState state);
	}

	protected final String pluginKeyName;
	protected boolean disabled;
	protected boolean autoUpdate = true;
	private RaveConnectStateObserver observer;

	public RaveConnectController(String pluginKeyName) {
		this.pluginKeyName = pluginKeyName;
	}

	public void setObserver(RaveConnectStateObserver observer) {
		this.observer = observer;
	}

	public String getPluginKeyName() {
		return pluginKeyName;
	}

	protected void notifyState(ConnectState state) {
		if (observer != null) {
			observer.onConnectStateChanged(state);
		}
	}

	/** Asks the plugin whether it is ready and reports connected or disconnected. */
	public void updateConnectState() {
		if (MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
			disabled = true;
			notifyState(ConnectState.CONNECT_STATE_DISABLED);
			return;
		}
		MidaLor.authenticationManager.checkReadinessOf(pluginKeyName, new RaveAuthenticationManager.RaveReadinessListener() {
			@Override
			public void onComplete(boolean ready, RaveException exception) {
				notifyState(ready ? ConnectState.CONNECT_STATE_CONNECTED : ConnectState.CONNECT_STATE_DISCONNECTED);
			}
		});
	}

	public void attemptConnect() {
		if (disabled) {
			return;
		}
		notifyState(ConnectState.CONNECT_STATE_CONNECTING);
		MidaLor.connectTo(pluginKeyName, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException error) {
				notifyState(error == null ? ConnectState.CONNECT_STATE_CONNECTED : ConnectState.CONNECT_STATE_DISCONNECTED);
			}
		});
	}

	public void attemptDisconnect() {
		if (disabled) {
			return;
		}
		notifyState(ConnectState.CONNECT_STATE_DISCONNECTING);
		MidaLor.authenticationManager.disconnectFrom(pluginKeyName, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException error) {
				notifyState(error == null ? ConnectState.CONNECT_STATE_DISCONNECTED : ConnectState.CONNECT_STATE_CONNECTED);
			}
		});
	}
}
