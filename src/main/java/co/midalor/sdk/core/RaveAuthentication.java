package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * Static shortcuts to the authentication manager's connect calls.
 */
public class RaveAuthentication {

	public static void connectTo(String keyName, String connectUserId, RaveCompletionListener listener) {
		MidaLor.authenticationManager.connectTo(keyName, connectUserId, listener);
	}

	/**
	 * Tells whether the current user is connected through the plugin of {@code keyName}, and with
	 * which id of that network.
	 */
	public static void fetchConnectStateOf(String keyName, final RaveAuthenticationManager.RaveConnectStateListener listener) {
		final RaveConnectPlugin plugin = MidaLor.authenticationManager.getConnectPlugin(keyName);
		if (plugin == null) {
			listener.onComplete(false, null, new RaveException("No connect plugin registered for " + keyName));
			return;
		}
		MidaLor.authenticationManager.checkReadinessOf(keyName, new RaveAuthenticationManager.RaveReadinessListener() {
			@Override
			public void onComplete(boolean ready, RaveException exception) {
				listener.onComplete(ready, ready ? plugin.getCurrentUid() : null, exception);
			}
		});
	}
}
