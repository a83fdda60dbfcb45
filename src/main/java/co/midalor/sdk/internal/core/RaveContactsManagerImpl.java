package co.midalor.sdk.internal.core;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current user's contacts: the friends the server knows (cached), outside address books through
 * the connect plugins, and friend sync per plugin (on until stopped, kept across starts).
 */
public class RaveContactsManagerImpl extends RaveCoreSupport implements RaveContactsManager {

	private static final String TAG = "RaveContactsManager";
	private static final String PREFS = "co.midalor.sdk.friendsync";

	public RaveContactsManagerImpl(Context context) {
		super(context);
	}

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public List<RaveContact> getAll() {
		assertInitialized();
		List<RaveContact> contacts = new ArrayList<RaveContact>();
		for (Contact contact : MidaLor.getManager().getMeManager().getCache().loadContacts()) {
			contacts.add(new RaveContactImpl(contact));
		}
		return contacts;
	}

	/** Reads the user's contacts from the server (GET /me/contacts) into the cache. */
	@Override
	public void updateAll(final RaveCompletionListener listener) {
		assertInitialized();
		RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest("/me/contacts", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (exception != null) {
					callSafely(TAG, listener, exception);
					return;
				}
				try {
					JSONArray list = response.getJSONArray("contacts");
					List<Contact> contacts = new ArrayList<Contact>(list.length());
					for (int i = 0; i < list.length(); i++) {
						contacts.add(parseContact(list.getJSONObject(i)));
					}
					MidaLor.getManager().getMeManager().getCache().saveFriends(contacts, MidaLor.getManager().getMediator().getSettings().getAppUuid());
					callSafely(TAG, listener, null);
				} catch (JSONException e) {
					callSafely(TAG, listener, new RaveException(e));
				}
			}
		});
		getServerGateway().queueRequest(request);
	}

	private Contact parseContact(JSONObject json) throws JSONException {
		Contact contact = new Contact();
		contact.user = parseIntoCurrentUser(json.getJSONObject("user")).user;
		contact.source = new ArrayList<String>();
		JSONArray sources = json.optJSONArray("source");
		for (int i = 0; sources != null && i < sources.length(); i++) {
			contact.source.add(sources.getString(i));
		}
		contact.third_party_source = json.optString("third_party_source", null);
		return contact;
	}

	@Override
	public void fetchExternalFrom(String pluginKeyName, RaveContactsListener listener) {
		RaveConnectPlugin plugin = MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
		if (plugin == null) {
			listener.onComplete(null, new RaveException("No connect plugin registered for " + pluginKeyName));
			return;
		}
		plugin.fetchExternalContacts(listener);
	}

	/** Turns friend sync on for the plugin and syncs its friends now. */
	@Override
	public void startFriendSyncFor(final String pluginKeyName, final RaveCompletionListener listener) {
		RaveConnectPlugin plugin = MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
		if (plugin == null) {
			callSafely(TAG, listener, new RaveException("No connect plugin registered for " + pluginKeyName));
			return;
		}
		plugin.syncFriends(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception == null) {
					prefs().edit().putBoolean(pluginKeyName, true).apply();
				} else {
					RaveLog.w(TAG, "Friend sync with " + pluginKeyName + " failed: " + exception.getMessage());
				}
				callSafely(TAG, listener, exception);
			}
		});
	}

	/** Turns friend sync off for the plugin; the server drops the friends found through it. */
	@Override
	public void stopFriendSyncFor(String pluginKeyName) {
		prefs().edit().remove(pluginKeyName).apply();
		getServerGateway().queueRequest(getServerGateway().createJSONDELETERequest("/me/contacts/" + pluginKeyName.toLowerCase(), null,
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject response, RaveException exception) {
						if (exception != null) {
							RaveLog.w(TAG, "Could not drop the friends of " + exception.getMessage());
						}
					}
				}));
	}

	@Override
	public boolean isFriendSyncEnabled(String pluginKeyName) {
		return prefs().getBoolean(pluginKeyName, false);
	}
}
