package co.midalor.sdk.internal.core;

import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.pending.PendingActionsSendingService;
import co.midalor.sdk.internal.plugin.RaveGoogleConnectPlugin;
import co.midalor.util.logger.RaveLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sessions with the social server: a guest session for this device, a login with a connect
 * plugin's token, connecting and disconnecting plugins, logging out, and recovering the session
 * when the server drops it or the network returns; the signed-in user is shared with the device's
 * other apps (cross-app login data).
 */
public class RaveAuthenticationManagerImpl extends RaveCoreSupport implements RaveAuthenticationManager, RaveCoreAuthentication {

	private static final String TAG = "RaveAuthenticationManager";

	private final RaveMetaUser metaUser;
	private final RaveCrossAppLoginManager crossAppLogin;
	private final Map<String, RaveConnectPlugin> plugins = new LinkedHashMap<String, RaveConnectPlugin>();
	private final Map<String, Boolean> readiness = new HashMap<String, Boolean>();
	private RaveDisconnectPolicy disconnectPolicy;
	private RaveTokenImportPolicy tokenImportPolicy;

	public RaveAuthenticationManagerImpl(Context context) {
		super(context);
		metaUser = new RaveMetaUser(context);
		crossAppLogin = new RaveCrossAppLoginManager(context);
	}

	/**
	 * At start: keep a stored session, else start a guest session when AutoGuestLogin is on.
	 */
	public void startSession(RaveCompletionListener listener) {
		if (metaUser.getSessionId() != null) {
			callSafely(TAG, listener, null);
		} else if (metaUser.getRaveId() != null) {
			resumeSession(listener);
		} else if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
			loginAsGuest(listener);
		} else {
			callSafely(TAG, listener, null);
		}
	}

	@Override
	public String getSessionID() {
		return metaUser.getSessionId();
	}

	@Override
	public RaveMetaUser getMetaUser() {
		return metaUser;
	}

	@Override
	public boolean isAuthenticated() {
		return metaUser.getRaveId() != null;
	}

	/** Registers a built-in connect plugin by its key name (its class as Constants names it). */
	@Override
	public void registerConnectPlugin(String keyName) {
		String className;
		if (RaveGoogleConnectPlugin.TYPE.equals(keyName)) {
			className = Constants.INTERNAL_DEFAULT_PLUGIN_GOOGLE_CLASS;
		} else if (Constants.SOCIAL_PROVIDER_PHONEBOOK.equals(keyName)) {
			className = Constants.INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS;
		} else if (Constants.SOCIAL_PROVIDER_FACEBOOK.equals(keyName)) {
			className = Constants.INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS;
		} else if (Constants.SOCIAL_PROVIDER_GPLUS.equals(keyName)) {
			className = Constants.INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS;
		} else if (Constants.SOCIAL_PROVIDER_TWITTER.equals(keyName)) {
			className = Constants.INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS;
		} else {
			RaveLog.w(TAG, "No built-in connect plugin named " + keyName);
			return;
		}
		try {
			registerConnectPlugin((RaveConnectPlugin) Class.forName(className).newInstance());
		} catch (Exception e) {
			RaveLog.e(TAG, "The connect plugin " + keyName + " (" + className + ") is not available", e);
		}
	}

	@Override
	public void registerConnectPlugin(RaveConnectPlugin plugin) {
		plugin.initialize(getContext());
		plugins.put(plugin.getKeyName(), plugin);
	}

	@Override
	public RaveConnectPlugin getConnectPlugin(String keyName) {
		return plugins.get(keyName);
	}

	@Override
	public Collection<RaveConnectPlugin> getConnectPlugins() {
		return plugins.values();
	}

	@Override
	public void loginAsGuest(final RaveCompletionListener listener) {
		JSONObject body = new JSONObject();
		try {
			body.put("device_id", MidaLor.getManager().getDeviceIdManager().getDeviceId());
		} catch (JSONException e) {
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		startSessionWith("/auth/guest", body, null, listener);
	}

	@Override
	public void loginWith(final String keyName, final RaveCompletionListener listener) {
		final RaveConnectPlugin plugin = plugins.get(keyName);
		if (plugin == null) {
			callSafely(TAG, listener, new RaveException("No connect plugin registered for " + keyName));
			return;
		}
		plugin.getNewToken(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				JSONObject body = new JSONObject(plugin.getRaveAuthDictionary());
				try {
					body.put("device_id", MidaLor.getManager().getDeviceIdManager().getDeviceId());
				} catch (JSONException e) {
					callSafely(TAG, listener, new RaveException(e));
					return;
				}
				startSessionWith("/auth/" + keyName.toLowerCase(), body, keyName, listener);
			}
		});
	}

	/** Posts the login request; the reply holds the session id and the user. */
	private void startSessionWith(String path, JSONObject body, final String loginPlugin, final RaveCompletionListener listener) {
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest(path, body, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				try {
					String sid = response.getString("sid");
					JSONObject userJson = response.getJSONObject("user");
					String previous = metaUser.getRaveId();
					String raveId = userJson.getString("uuid");
					if (previous != null && !previous.equals(raveId)) {
						MidaLor.getManager().getMeManager().getCache().clear();
					}
					metaUser.set(raveId, sid, loginPlugin);
					if (loginPlugin != null) {
						readiness.put(loginPlugin, true);
					}
					UserParseResult parsed = parseIntoCurrentUser(userJson);
					saveToCurrentUser(parsed.user, parsed.changeSet, false);
					crossAppLogin.publish(raveId, parsed.user.getUsername(), parsed.user.getDisplayName(), loginPlugin == null);
					callSafely(TAG, listener, null);
				} catch (JSONException e) {
					callSafely(TAG, listener, new RaveException(e));
				}
			}
		});
		getServerGateway().queueRequest(request);
	}

	/** A new session for the identity already signed in: its plugin's token, or this device for a guest. */
	private void resumeSession(RaveCompletionListener listener) {
		String loginPlugin = metaUser.getLoginPlugin();
		RaveConnectPlugin plugin = loginPlugin != null ? plugins.get(loginPlugin) : null;
		if (loginPlugin == null) {
			loginAsGuest(listener);
		} else if (plugin != null && plugin.getCurrentToken() != null) {
			JSONObject body = new JSONObject(plugin.getRaveAuthDictionary());
			try {
				body.put("device_id", MidaLor.getManager().getDeviceIdManager().getDeviceId());
			} catch (JSONException e) {
				callSafely(TAG, listener, new RaveException(e));
				return;
			}
			startSessionWith("/auth/" + loginPlugin.toLowerCase(), body, loginPlugin, listener);
		} else {
			callSafely(TAG, listener, new RaveException("Cannot resume the session of " + loginPlugin));
		}
	}

	@Override
	public void connectTo(final String keyName, String connectUserId, final RaveCompletionListener listener) {
		final RaveConnectPlugin plugin = plugins.get(keyName);
		if (plugin == null) {
			callSafely(TAG, listener, new RaveException("No connect plugin registered for " + keyName));
			return;
		}
		if (!isAuthenticated()) {
			loginWith(keyName, listener);
			return;
		}
		plugin.getNewToken(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				JSONObject body = new JSONObject(plugin.getRaveAuthDictionary());
				RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONPOSTRequest("/me/connect/" + keyName.toLowerCase(), body, new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject response, RaveException exception) {
						if (exception != null) {
							callSafely(TAG, listener, exception);
							return;
						}
						try {
							RaveConnectPlugin.ConnectState state = plugin.mapConnectResponse(response);
							readiness.put(keyName, state.isConnected);
							UserParseResult parsed = parseIntoCurrentUser(response.getJSONObject("user"));
							saveToCurrentUser(parsed.user, parsed.changeSet, false);
							callSafely(TAG, listener, state.isConnected ? null : new RaveException(keyName + " could not be connected"));
						} catch (JSONException e) {
							callSafely(TAG, listener, new RaveException(e));
						}
					}
				});
				getServerGateway().queueRequest(request);
			}
		});
	}

	@Override
	public void disconnectFrom(final String keyName, final RaveCompletionListener listener) {
		final RaveConnectPlugin plugin = plugins.get(keyName);
		if (plugin == null) {
			callSafely(TAG, listener, new RaveException("No connect plugin registered for " + keyName));
			return;
		}
		if (disconnectPolicy != null) {
			disconnectPolicy.onDisconnect(keyName, new RaveDisconnectResolutionCallback() {
				@Override
				public void finishDisconnectHandling(boolean proceed, RaveException error) {
					if (proceed) {
						sendDisconnect(plugin, listener);
					} else {
						callSafely(TAG, listener, error != null ? error : new co.midalor.sdk.RaveCanceledException());
					}
				}
			});
		} else {
			sendDisconnect(plugin, listener);
		}
	}

	private void sendDisconnect(final RaveConnectPlugin plugin, final RaveCompletionListener listener) {
		final String keyName = plugin.getKeyName();
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONDELETERequest("/me/connect/" + keyName.toLowerCase(), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				plugin.logOut();
				readiness.put(keyName, false);
				JSONObject userJson = response.optJSONObject("user");
				if (userJson != null) {
					UserParseResult parsed = parseIntoCurrentUser(userJson);
					saveToCurrentUser(parsed.user, parsed.changeSet, false);
				}
				callSafely(TAG, listener, null);
			}
		});
		getServerGateway().queueRequest(request);
	}

	/**
	 * Forgets the session and every plugin's token, clears the user cache and tells the observers;
	 * a new guest session starts when AutoGuestLogin is on.
	 */
	@Override
	public void logOut(RaveCompletionListener listener) {
		for (RaveConnectPlugin plugin : plugins.values()) {
			plugin.logOut();
		}
		readiness.clear();
		metaUser.clear();
		crossAppLogin.clear();
		MidaLor.getManager().getMeManager().getCache().clear();
		if (MidaLor.usersManager instanceof RaveCoreUsers) {
			((RaveCoreUsers) MidaLor.usersManager).fireUserDataChanged(java.util.Collections.singletonList("raveId"));
		}
		if (RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
			loginAsGuest(listener);
		} else {
			callSafely(TAG, listener, null);
		}
	}

	@Override
	public void checkReadinessOf(final String keyName, final RaveReadinessListener listener) {
		RaveConnectPlugin plugin = plugins.get(keyName);
		if (plugin == null) {
			listener.onComplete(false, new RaveException("No connect plugin registered for " + keyName));
			return;
		}
		plugin.checkReadiness(new RaveConnectPlugin.ReadinessListener() {
			@Override
			public void onComplete(boolean ready, RaveException exception) {
				readiness.put(keyName, ready);
				listener.onComplete(ready, exception);
			}
		});
	}

	@Override
	public boolean lastKnownReadinessOf(String keyName) {
		Boolean ready = readiness.get(keyName);
		return ready != null && ready;
	}

	/** Stores the third-party plugin's user id on the current user. */
	@Override
	public void fetchThirdPartyInfo(String thirdPartySource, RaveConnectStateListener listener) {
		RaveConnectPlugin plugin = plugins.get(thirdPartySource);
		if (plugin == null) {
			listener.onComplete(false, thirdPartySource, null);
			return;
		}
		String uid = plugin.getCurrentUid();
		if (uid != null && metaUser.getRaveId() != null) {
			MidaLor.getManager().getMeManager().getCache().saveUserThirdPartyToken(metaUser.getRaveId(), uid);
		}
		listener.onComplete(uid != null, thirdPartySource, null);
	}

	@Override
	public void setDefaultDisconnectPolicy(RaveDisconnectPolicy policy) {
		this.disconnectPolicy = policy;
	}

	@Override
	public void setDefaultTokenImportPolicy(RaveTokenImportPolicy policy) {
		this.tokenImportPolicy = policy;
	}

	@Override
	public RaveCALState getCALState() {
		return crossAppLogin.getState();
	}

	@Override
	public void setCALOptOut(boolean optOut) {
		crossAppLogin.setOptOut(optOut);
	}

	/** The server no longer knows the session: drop it and start a new one for the same identity. */
	@Override
	public void invalidSID(RaveCompletionListener listener) {
		RaveLog.i(TAG, "Session id no longer valid, starting a new session");
		metaUser.clearSession();
		if (metaUser.getRaveId() != null) {
			resumeSession(listener);
		} else {
			startSession(listener);
		}
	}

	/**
	 * The network is back: a session that could not start before is started now, then the actions
	 * that could not be sent are sent (PendingActionsSendingService).
	 */
	@Override
	public void didNetworkChange(final RaveCompletionListener listener) {
		if (getSessionID() == null) {
			startSession(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException exception) {
					if (exception == null) {
						sendPendingActions();
					}
					callSafely(TAG, listener, exception);
				}
			});
		} else {
			sendPendingActions();
			callSafely(TAG, listener, null);
		}
	}

	private void sendPendingActions() {
		getContext().startService(new Intent(getContext(), PendingActionsSendingService.class));
	}
}
