package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign-in provider (Google, Facebook, the phone book, …) that the authentication manager logs in
 * or connects with: it gets a token from its service and hands it to the social server.
 */
public interface RaveConnectPlugin {

	public static enum RaveTokenType {
		ACCESS,
		ID,
		SECRET
	}

	/** What the server answered to a connect: whether the plugin is connected, and the user's id there. */
	public static class ConnectState {
		public boolean isConnected;
		public String userId;
	}

	public void initialize(Context context);

	public String getKeyName();

	public String getDisplayName();

	public void getNewToken(RaveCompletionListener listener);

	public String getCurrentToken();

	public String getCurrentToken(RaveTokenType tokenType);

	public String getCurrentUid();

	public String getConnectedId(RaveUser user);

	public String getRaveAuthKey();

	public Map<String, ?> getRaveAuthDictionary();

	public ConnectState mapConnectResponse(JSONObject response) throws JSONException;

	public boolean isServiceAvailable();

	public boolean supportsExternalContacts();

	public void syncFriends(RaveCompletionListener listener);

	public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener);

	public void checkReadiness(ReadinessListener listener);

	public void mirrorSubmitScore(String leaderboardKey, Integer score, RaveCompletionListener listener);

	public void logOut();

	public boolean getLastKnownReadiness();

	public void onStart(Activity activity);

	public void onStop();

	public boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public interface ReadinessListener {
		public void onComplete(boolean ready, co.midalor.sdk.RaveException exception);
	}
}
