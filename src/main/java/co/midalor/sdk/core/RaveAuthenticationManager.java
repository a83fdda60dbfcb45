package co.midalor.sdk.core;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.Collection;

/**
 * Sessions and identities: guest sessions, logging in with a connect plugin, connecting and
 * disconnecting other plugins, logging out.
 */
public interface RaveAuthenticationManager {

	public interface RaveConnectStateListener {
		public void onComplete(boolean success, String origin, RaveException exception);
	}

	public interface RaveReadinessListener {
		public void onComplete(boolean ready, RaveException exception);
	}

	/** Decides what to do when the last plugin of a user is to be disconnected. */
	public interface RaveDisconnectPolicy {
		public void onDisconnect(String keyName, RaveDisconnectResolutionCallback callback);
	}

	/** The policy's answer: go on with the disconnect or not (with the error to report, if any). */
	public interface RaveDisconnectResolutionCallback {
		public void finishDisconnectHandling(boolean proceed, RaveException error);
	}

	/** Whether the signed-in user is shared with the device's other apps (cross-app login). */
	public static enum RaveCALState {
		STATE_NONE,
		STATE_NO_PERMISSION,
		STATE_OPTED_OUT,
		STATE_ENABLED
	}

	/** Runs after a plugin's token was imported while no session used it. */
	public interface RaveTokenImportPolicy {
		public void performPostImportAction(String keyName, RaveCompletionListener importCompleteHandler);

		public boolean shouldImportToken(String keyName);
	}

	public boolean isAuthenticated();

	public void registerConnectPlugin(String keyName);

	public void registerConnectPlugin(RaveConnectPlugin plugin);

	public RaveConnectPlugin getConnectPlugin(String keyName);

	public Collection<RaveConnectPlugin> getConnectPlugins();

	public void loginAsGuest(RaveCompletionListener listener);

	public void loginWith(String keyName, RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException;

	public void connectTo(String keyName, String connectUserId, RaveCompletionListener listener);

	public void disconnectFrom(String keyName, RaveCompletionListener listener);

	public void logOut(RaveCompletionListener listener);

	public void checkReadinessOf(String keyName, RaveReadinessListener listener);

	public boolean lastKnownReadinessOf(String keyName);

	public void fetchThirdPartyInfo(String thirdPartySource, RaveConnectStateListener listener);

	public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy);

	public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy);

	public RaveCALState getCALState();

	public void setCALOptOut(boolean optOut);
}
