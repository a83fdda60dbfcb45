package co.midalor.sdk.internal.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RaveGoogleConnectPlugin is a Login Provider for Google
 */
public class RaveGoogleConnectPlugin extends RaveConnectPluginBase {
	public static final String TYPE = "Google";
	private final static String TAG = "RaveGoogleConnectPlugin";
	private static final String DISPLAY_NAME = "Google";
	private static final String TOKEN_KEY = "google_id";
	private static final String SHARED_PREF_KEY_GUID = "co.midalor.login.GoogleLoginProvider.guid";
	private static final int RC_GOOGLE_SIGN_IN = 9000;

	private boolean mIsPlayServicesAvailable;
	private String mServerAuthCode;
	private Context mContext;
	private RaveCompletionListener mNewTokenListener;
	private GoogleSignInClient mClient;

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		mContext = context;

		// Token storage is migrated before the sign-in client is built, so reads through TOKEN_KEY
		// see the migrated value from the first call on.
		migrateV2TokenStorage(TOKEN_KEY);

		// The client is built once here, so later changes to the Google settings take effect only
		// after initialize runs again.
		mClient = buildSiginClient();
	}

	/**
	 * Requests both a server auth code and an ID token for the configured client ID. The contacts
	 * read-only scope and email are added only when ReadPermissions lists "contacts" or "email".
	 */
	public GoogleSignInClient buildSiginClient() {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(
		        RaveSettings.get(RaveSettings.Google.ClientID))
		        // This will return an ID token, with optional extra scope elements that have been requested
		        .requestIdToken(RaveSettings.get(RaveSettings.Google.ClientID));

		if (RaveSettings.getAsList(RaveSettings.Google.ReadPermissions)
		        .contains("contacts")) {
			builder.requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"));
		}

		if (RaveSettings.getAsList(RaveSettings.Google.ReadPermissions)
		        .contains("email")) {
			builder.requestEmail();
		}

		return GoogleSignIn.getClient(mContext, builder.build());
	}

	/**
	 * Called when we should connect to the Social Service.
	 */
	@Override
	public void getNewToken(RaveCompletionListener listener) {
		RaveLog.v(TAG, "Tapped sign in");

		// mIsPlayServicesAvailable is set only in onStart. Until onStart has run it stays false,
		// and every sign-in attempt fails here with a configuration error.
		if (!mIsPlayServicesAvailable) {
			callSafely(TAG, listener, new RavePluginConfigurationException("Google Play services are unavailable or out of date. Please install or update and try again."));
			return;
		}

		// The listener is held until onActivityResult answers RC_GOOGLE_SIGN_IN. A second call
		// before then replaces it, so the earlier listener is never called.
		mNewTokenListener = listener;

		Intent signInIntent = mClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
	}

	/**
	 * Will forget the currently logged in token so that a new one will be required the next time the user would like to login.
	 */
	@Override
	public void logOut() {
		RaveLog.v(TAG, "Tapped sign out");

		// The cached uid, the ID token and the one-time auth code are all cleared before the
		// Google sign-out, so getCurrentUid and getCurrentToken stop returning stale values even
		// while the sign-out is still pending.
		cacheGoogleUserId(null);
		cacheToken(TOKEN_KEY, null);
		mServerAuthCode = null;

		mClient.signOut()
		        .addOnCompleteListener(new OnCompleteListener<Void>() {
			        @Override
			        public void onComplete(Task<Void> task) {
				        RaveLog.d(TAG, "Disconnected from Google");
			        }
		        });

		super.logOut();
	}

	@Override
	public void onStart(Activity activity) {
		mIsPlayServicesAvailable = GoogleApiAvailability.getInstance()
		        .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		RaveLog.v(TAG, "ActivityResult: " + requestCode);

		// Only the request code used in getNewToken is handled. Any other code returns false, so
		// other handlers can take the result.
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			try {
				Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(data);
				handleAccountResult(account);
				RaveLog.d(TAG, "Successful Sign In result");
				// Reached only when handleAccountResult did not throw. The listener is called at
				// most once and then cleared.
				callAndClearNewTokenListener(null);
			} catch (RaveException e) {
				RaveLog.e(TAG, "Sign-in failed", e);
				callAndClearNewTokenListener(e);
			}

			return true;
		}

		return false;
	}

	/**
	 * The task must already be complete, because getResult does not wait. A sign-in failure is
	 * rethrown as RaveGoogleApiException, and nothing is cached in that case.
	 */
	private void handleAccountResult(Task<GoogleSignInAccount> completedTask) throws RaveException {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			cacheGoogleUserId(account.getId());
			cacheToken(TOKEN_KEY, account.getIdToken());
			// The server auth code can be used only once. It is kept until mapConnectResponse
			// reports it consumed, or until logOut.
			mServerAuthCode = account.getServerAuthCode(); // one-time code sent with the auth dictionary
		} catch (ApiException e) {
			throw new RaveGoogleApiException(e);
		}
	}

	private void callAndClearNewTokenListener(RaveException exception) {
		if (mNewTokenListener != null) {
			callSafely(TAG, mNewTokenListener, exception);
			mNewTokenListener = null;
		}
	}

	/**
	 * Sync your friends from the Social Service to the user's friend list.
	 */
	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		// A silent sign-in gets a fresh account, and with it a fresh server auth code, which
		// postContacts sends as extra data. The auth code cached from interactive sign-in is not
		// used here.
		mClient.silentSignIn()
		        .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
			        @Override
			        public void onComplete(Task<GoogleSignInAccount> task) {
				        try {
					        GoogleSignInAccount account = task.getResult(ApiException.class);

					        // The callback is set on the shared MeManager before postContacts. It
					        // replaces whatever callback was set there before, so overlapping
					        // syncs report to the last listener only.
					        MidaLor.getManager()
					                .getMeManager()
					                .setOperationCallback(new IOperationManager.IOperationCallback() {
						                @Override
						                public void publishResult(int resultCode, Object data) {
							                saveLastFriendsSyncDate();
							                RaveLog.i(TAG, "Added Google Friends");
							                callSafely(TAG, listener, null);
						                }

						                @Override
						                public void error(int errorCode, String errorMessage) {
							                RaveLog.e(TAG, "Error adding Google Friends");
							                callSafely(TAG, listener, RaveException.exception(errorCode, errorMessage));
						                }
					                });

					        MidaLor.getManager()
					                .getMeManager()
					                .postContacts(ContactsSource.GOOGLE.setExtraData(account.getServerAuthCode()), null, null);
				        } catch (ApiException e) {
					        RaveLog.w(TAG, "No token available", e);
					        callSafely(TAG, listener, new RaveGoogleApiException(e));
				        }
			        }
		        });
	}

	/**
	 * Fetch all of the contacts from a user to present friend suggestions. Also known as external contacts.
	 */
	@Override
	public void fetchExternalContacts(final RaveContactsManager.RaveContactsListener listener) {
		// Uses the last signed-in account. With no prior sign-in on this device, the listener gets
		// an error and contacts are not fetched.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

		if (account == null) {
			callSafely(TAG, listener, null, new RaveException("Account not available"));
		} else {
			new GetGoogleContactsTask(mContext, account.getAccount(), listener).execute();
		}
	}

	private void cacheGoogleUserId(String googleUserId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SHARED_PREF_KEY_GUID, googleUserId)
		        .apply();
	}

	private String getCachedGoogleUserId() {
		String uid;

		// A live Google account takes precedence. The preference value is a fallback that exists
		// only after a sign-in through this plugin and is cleared on logOut.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
		if (account != null) {
			uid = account.getId();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			uid = prefs.getString(SHARED_PREF_KEY_GUID, null);  // if we don't have a connected google user, just return nothing
		}
		return uid;
	}

	/**
	 * Get the cached token for the registered provider.
	 *
	 * @return the provider's token in string format.
	 */
	@Override
	public String getCurrentToken(RaveTokenType tokenType) {
		return getCachedToken(TOKEN_KEY);
	}

	/**
	 * Is this service available at this time?<br/>
	 * For Google, this reflects whether Google Play services were available when the plugin was started.
	 *
	 * @return true if the service is available, otherwise false
	 */

	@Override
	public boolean isServiceAvailable() {
		return this.mIsPlayServicesAvailable;
	}

	/**
	 * Retrieve the connected user's ID for a specific provider.
	 *
	 * @param raveUser the connected user to extract the ID from
	 * @return the connected ID associated with this provider. If it is not available, return null.
	 */

	@Override
	public String getConnectedId(RaveUser raveUser) {
		return raveUser.getGoogleId();
	}

	@Override
	protected void checkTokenUidMatchesRaveId(RaveUser user, UIDMatchListener listener) {
		String currentGoogleId = getCachedGoogleUserId();

		// A missing uid is reported as no match together with an error, so it is not treated as a
		// plain mismatch.
		if (currentGoogleId == null) {
			listener.onCompletion(false, new RaveException("No GoogleUID available to check"));
		} else {
			listener.onCompletion(currentGoogleId.equals(user.getGoogleId()), null);
		}
	}

	/**
	 * A string to be used as key in the parameters passed to Rave server for login/authentication
	 */
	@Override
	public String getRaveAuthKey() {
		return TOKEN_KEY;
	}

	/**
	 * Return a String that represents the unique identifier for the logged in user. If the user does not have an active session, then return null.
	 */
	@Override
	public String getCurrentUid() {
		return getCachedGoogleUserId();
	}

	/**
	 * Because some services and not others support external contacts. This boolean allows you to see if you you should show this option in the UI
	 */
	@Override
	public boolean supportsExternalContacts() {
		return true;
	}

	/**
	 * The simple name for this social network. This will be used to name the buttons e.g. 'Login with X'
	 */
	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	public String getKeyName() {
		return "Google";
	}

	@Override
	public void onStop() {
	}

	@Override
	public Map<String, ?> getRaveAuthDictionary() {
		final Map<String, Object> d = new HashMap<>();
		// only send server auth code when we have it on hand
		if(mServerAuthCode != null) {
			d.put("auth_token", mServerAuthCode);
		}
		d.put("id_token", getCurrentToken());
		return d;
	}

	@Override
	public RaveConnectPlugin.ConnectState mapConnectResponse(JSONObject response) throws JSONException {
		RaveConnectPlugin.ConnectState connectState = new RaveConnectPlugin.ConnectState();
		// getJSONObject throws JSONException when "google" or "user" is missing. google_uid
		// defaults to an empty string through optString.
		JSONObject networkResponse = response.getJSONObject("google");

		connectState.isConnected = networkResponse.getBoolean("connected");
		connectState.userId = response.getJSONObject("user").optString("google_uid");

		if (networkResponse.optBoolean("auth_token_consumed", false)) {
			// clear the auth token once the server has consumed it
			mServerAuthCode = null;
		}

		return connectState;
	}
}
