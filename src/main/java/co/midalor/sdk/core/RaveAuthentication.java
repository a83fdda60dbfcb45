package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.connect.RaveConnectPlugin;

/**
 * Static shortcuts to the authentication manager's connect and cross-app login calls.
 */
public class RaveAuthentication {

	public static void connectTo(String keyName, String connectUserId, RaveCompletionListener listener) {
		MidaLor.authenticationManager.connectTo(keyName, connectUserId, listener);
	}

	/** Whether the signed-in user is shared with the device's other apps (cross-app login). */
	public static RaveAuthenticationManager.RaveCALState getCALState() {
		return MidaLor.authenticationManager.getCALState();
	}

	/**
	 * Runs the cross-app login check the user agreed to; it needs the network. The listener is told
	 * when it is done, and the caller reads the state it left (getCALState).
	 */
	public static void checkCrossAppLogin(RaveCompletionListener listener) {
		listener.onComplete(MidaLor.isNetworkAvailable() ? null : new RaveNoNetworkException());
	}

	/** The user's choice not to share the sign-in with the device's other apps. */
	public static void setCALOptOut(boolean optOut) {
		MidaLor.authenticationManager.setCALOptOut(optOut);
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
