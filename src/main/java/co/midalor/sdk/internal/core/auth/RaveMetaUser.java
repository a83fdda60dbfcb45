package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Who is signed in on this device: the RAVE id, the server session id and the connect plugin used
 * to log in (none for a guest). Kept in the app's private preferences across starts.
 */
public class RaveMetaUser {

	private static final String PREFS = "co.midalor.sdk.session";
	private static final String KEY_RAVE_ID = "raveId";
	private static final String KEY_SESSION_ID = "sessionId";
	private static final String KEY_LOGIN_PLUGIN = "loginPlugin";

	private final SharedPreferences prefs;

	public RaveMetaUser(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getRaveId() {
		return prefs.getString(KEY_RAVE_ID, null);
	}

	/** The display name of the signed-in user, from the user cache. */
	public String getDisplayName() {
		co.midalor.sdk.internal.dao.User user = co.midalor.sdk.MidaLor.getManager().getMeManager().getCache().loadUserByUuid(getRaveId());
		return user != null ? user.getDisplayName() : null;
	}

	public String getSessionId() {
		return prefs.getString(KEY_SESSION_ID, null);
	}

	public String getLoginPlugin() {
		return prefs.getString(KEY_LOGIN_PLUGIN, null);
	}

	public boolean isGuest() {
		return getRaveId() != null && getLoginPlugin() == null;
	}

	public void set(String raveId, String sessionId, String loginPlugin) {
		prefs.edit().putString(KEY_RAVE_ID, raveId).putString(KEY_SESSION_ID, sessionId)
				.putString(KEY_LOGIN_PLUGIN, loginPlugin).commit();
	}

	public void clearSession() {
		prefs.edit().remove(KEY_SESSION_ID).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
