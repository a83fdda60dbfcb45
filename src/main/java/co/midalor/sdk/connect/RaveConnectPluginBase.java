package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveUniversalActivity;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared work of the connect plugins: token storage (per plugin, in the app's preferences),
 * activity results through RaveUniversalActivity, readiness from the cached token and the current
 * user, safe listener calls.
 */
public abstract class RaveConnectPluginBase implements RaveConnectPlugin {

	private static final String TAG = "RaveConnectPluginBase";
	private static final String PREFS = "co.midalor.connect.";

	protected Context context;

	/** Told whether the cached token belongs to the given user. */
	protected interface UIDMatchListener {
		public void onCompletion(boolean matches, RaveException exception);
	}

	@Override
	public void initialize(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS + getKeyName(), Context.MODE_PRIVATE);
	}

	/** Moves a token kept in the default preferences by an older version into this plugin's store. */
	protected void migrateV2TokenStorage(String key) {
		SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(context);
		if (old.contains(key)) {
			cacheToken(key, old.getString(key, null));
			old.edit().remove(key).apply();
		}
	}

	public void cacheToken(String key, String token) {
		if (token == null) {
			prefs().edit().remove(key).apply();
		} else {
			prefs().edit().putString(key, token).apply();
		}
	}

	public String getCachedToken(String key) {
		return prefs().getString(key, null);
	}

	@Override
	public String getCurrentToken() {
		return getCurrentToken(RaveTokenType.ACCESS);
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put(getRaveAuthKey(), getCurrentToken());
		return d;
	}

	@Override
	public ConnectState mapConnectResponse(JSONObject response) throws JSONException {
		ConnectState state = new ConnectState();
		JSONObject networkResponse = response.optJSONObject(getKeyName().toLowerCase());
		state.isConnected = networkResponse != null && networkResponse.optBoolean("connected");
		JSONObject user = response.optJSONObject("user");
		state.userId = user != null ? user.optString(getRaveAuthKey(), null) : null;
		return state;
	}

	/** Ready when a token is cached and it belongs to the current user. */
	@Override
	public void checkReadiness(final ReadinessListener listener) {
		RaveUser user = MidaLor.getCurrentUser();
		if (getCurrentToken() == null || user == null) {
			listener.onComplete(false, null);
			return;
		}
		checkTokenUidMatchesRaveId(user, new UIDMatchListener() {
			@Override
			public void onCompletion(boolean matches, RaveException exception) {
				listener.onComplete(matches, exception);
			}
		});
	}

	protected void checkTokenUidMatchesRaveId(RaveUser user, UIDMatchListener listener) {
		String uid = getCurrentUid();
		listener.onCompletion(uid != null && uid.equals(getConnectedId(user)), null);
	}

	@Override
	public void mirrorSubmitScore(String leaderboardKey, Integer score, RaveCompletionListener listener) {
		callSafely(TAG, listener, null);
	}

	@Override
	public boolean supportsExternalContacts() {
		return false;
	}

	@Override
	public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
		callSafely(TAG, listener, null, new RaveException(getKeyName() + " has no external contacts"));
	}

	@Override
	public void logOut() {
		prefs().edit().clear().apply();
	}

	/** Whether this plugin was ready when the manager last checked. */
	@Override
	public boolean getLastKnownReadiness() {
		return MidaLor.authenticationManager.lastKnownReadinessOf(getKeyName());
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Starts the intent from RaveUniversalActivity, which hands the result back to this plugin. */
	protected void startActivityForResult(Intent intent, int requestCode) {
		RaveUniversalActivity.startForResult(context, intent, requestCode, this);
	}

	protected void saveLastFriendsSyncDate() {
		prefs().edit().putLong("lastFriendsSync", System.currentTimeMillis()).apply();
	}

	protected void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, RaveContactsManager.RaveContactsListener listener, List<RaveContact> contacts, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(contacts, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
}
