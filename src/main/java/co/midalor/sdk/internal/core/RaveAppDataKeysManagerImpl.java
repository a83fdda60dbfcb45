/*
 * Keeps the current user's app data keys in step between a local database table and the server's
 * save-key endpoints, and reports the selected and unresolved keys to one state observer. Each
 * table row holds a key string and the flags Selected, LastSelected, Rejected and Unresolved. The
 * read and write helpers near the end of the class change those rows. fetchCurrentState is the
 * main path: it first makes sure a local key exists, then fetches the server state and reconciles
 * it with the local selection. Depending on the case it may create, select or unresolve keys on
 * the server, and it rewrites the cached rows. updateStatus and selectKey pass results to
 * notifyState, which tells the observer only when something has changed.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.dao.AppDataKey;
import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.ui.util.RaveUtils;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also observes the current user, so that a change of account refreshes the key state.
 */
public class RaveAppDataKeysManagerImpl extends RaveCoreSupport implements RaveAppDataKeysManager, RaveCoreAppDataKeys, RaveUsersManager.RaveCurrentUserObserver {

	private static final String TAG = "RaveAppDataKeysManager";	

	/**
	 * Only one observer is held at a time. While it is null, updateStatus skips the network
	 * entirely.
	 */
	private RaveAppDataKeysStateObserver stateObserver;
	/**
	 * The selected key and unresolved list last passed to the observer, kept so that notifyState
	 * can suppress repeats.
	 */
	private String lastNotifiedSelectedKey;
	private List<String> lastNotifiedUnresolvdKeys;
	
	public RaveAppDataKeysManagerImpl(final Context context) {
		super(context);
		
		// Subscribes in the constructor so that userChanged fires from the start.
		RaveUsers.addCurrentUserObserver(this);
	}
	
	@Override
	public void userChanged(Collection<String> changedAttributes) {
		// Only a raveId change starts a refresh, which runs with no listener. Other attribute
		// changes are ignored.
		if (changedAttributes.contains("raveId")) {
			this.updateStatus(null);
		}
	}
	
	@Override
	public void setStateObserver(final RaveAppDataKeysStateObserver stateObserver) {
		if (stateObserver != this.stateObserver) {
			this.stateObserver = stateObserver;
		}
		// The refresh runs only for a non-null observer once the SDK is initialized. Passing null
		// just detaches the observer.
		if ((stateObserver != null) && (MidaLor.isInitialized())) {
			this.updateStatus(null);
		}
	}
	
	@Override
	public void clearCache() {
		// Removes every row, including the selected key, so the next insureKey call generates a
		// fresh random key.
		this.getDAO().deleteAll();
	}
	
	@Override
	public String getLastSelectedKey() {
		// Reads the LastSelected flag, not Selected.
		return this.loadLastSelectedKey();
	}

	private void notifyState(final String selectedKey, final List<String> unresolvedKeys) {
		// Fires when either value differs from the last notified pair. For example, two refreshes
		// that both yield "abc" and an empty list notify only once. The remembered pair is updated
		// even when no observer is set.
		if (!RaveUtils.equals(selectedKey, lastNotifiedSelectedKey) || !RaveUtils.equals(unresolvedKeys, lastNotifiedUnresolvdKeys)) {
			this.lastNotifiedSelectedKey = selectedKey;
			this.lastNotifiedUnresolvdKeys = unresolvedKeys;
			if (this.stateObserver != null) {
				this.stateObserver.appDataKeyStateChanged(selectedKey, unresolvedKeys);
			}
		}
	}
	
	@Override
	public void updateStatus(final RaveCompletionListener listener) {
		// Without an observer no fetch is made, and the listener completes with a null error.
		if (this.stateObserver == null) {
			this.callSafely(TAG, listener, null);
			return;
		}
		this.fetchCurrentState(new RaveAppDataKeysStateListener() {
			@Override
			public void onComplete(final String selectedKey, final List<String> rejectedKeys, final List<String> unresolvedKeys, final RaveException e) {
				// The listener is called first, then the observer. On a failed fetch both values
				// arrive as null, so a failure after a successful fetch notifies the observer with
				// null and null.
				RaveAppDataKeysManagerImpl.this.callSafely(TAG, listener, e);
				RaveAppDataKeysManagerImpl.this.notifyState(selectedKey, unresolvedKeys);
			}
		});
	}

	// Creates a local key when no key is known yet
	private void insureKey() {
		// loadAllAvailableKeys lists every row whatever its flags, so a key is generated only when
		// the table is completely empty.
		if ((loadAllAvailableKeys().isEmpty()) && (loadSelectedKey() == null)) {
			// A random UUID has 36 characters. Removing the four hyphens leaves a 32-character hex
			// string, which saveSelectedKey stores as both Selected and LastSelected.
			this.saveSelectedKey(UUID.randomUUID().toString().replace("-", ""));
		}
	}


	@Override
	public void fetchCurrentState(final RaveAppDataKeysStateListener listener) {
		// Runs before any branch, so the offline and reconcile paths find a local key once the
		// table has been empty.
		this.insureKey();
		// Offline mode answers from the cache without a request. Here the selected value comes
		// from LastSelected, whereas the no-network branch below uses Selected.
		if (MidaLor.isOfflineMode()) {
			callSafely(RaveAppDataKeysManagerImpl.TAG, listener, this.loadLastSelectedKey(), this.loadRejectedKeys(), this.loadUnresolvedKeys(), null);
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONGETRequest("/me/application/save_keys", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				if (e != null) {
					// A missing network counts as success: cached values are returned with a null
					// error. Any other error returns null for all three values.
					if (e instanceof RaveNoNetworkException){
						callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadSelectedKey(), loadRejectedKeys(), loadUnresolvedKeys(), null);
						return;
					}
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, null, null, e);
					return;
				}
				try {
					final String selectedKey;
					// isNull is true both for an absent "selected" field and for a JSON null, and
					// either one means the server has no selection.
					if (response.isNull("selected")) {
						selectedKey = null;
					}
					else {
						selectedKey = response.getString("selected");
					}
					// A missing "rejected" or "unresolved" array throws a JSONException, which the
					// catch below turns into a RaveException.
					final ArrayList<String> rejectedKeys = RaveAppDataKeysManagerImpl.this.toStringArrayList(response.getJSONArray("rejected"));
					final ArrayList<String> unresolvedKeys = RaveAppDataKeysManagerImpl.this.toStringArrayList(response.getJSONArray("unresolved"));

					final String currentSelectedKey = loadSelectedKey();
					// With no local selection, the server state is adopted as it stands.
					if (currentSelectedKey == null) {
						saveAllUsedKeys(selectedKey, rejectedKeys, unresolvedKeys);
						callSafely(RaveAppDataKeysManagerImpl.TAG, listener, selectedKey, rejectedKeys, unresolvedKeys, null);
						return;
					}
					if (selectedKey == null) {
						// The local key is already waiting for resolution on the server, so the
						// cache is stored with no selected key.
						if (unresolvedKeys.contains(currentSelectedKey)) {
							saveAllUsedKeys(null, rejectedKeys, unresolvedKeys);
							callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, rejectedKeys, unresolvedKeys, null);
							return;
						}
						// The server rejected the local key, so it is selected there again. It is
						// removed from the rejected list and cached as the selected key.
						if (rejectedKeys.contains(currentSelectedKey)) {
							RaveAppDataKeysManagerImpl.this.selectKey(currentSelectedKey, null);
							rejectedKeys.remove(currentSelectedKey);
							saveAllUsedKeys(currentSelectedKey, rejectedKeys, unresolvedKeys);
							callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, rejectedKeys, unresolvedKeys, null);
							return;
						}
						// The server does not know the local key yet. It is created, and selectKey
						// runs in the completion callback so that the select request follows the
						// create. The cache is saved at once, without waiting for either request.
						RaveAppDataKeysManagerImpl.this.createKey(currentSelectedKey, new RaveCompletionListener() {
							@Override
							public void onComplete(final RaveException e) {
								RaveAppDataKeysManagerImpl.this.selectKey(currentSelectedKey, null);
							}
						});
						saveAllUsedKeys(currentSelectedKey, rejectedKeys, unresolvedKeys);
						callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, rejectedKeys, unresolvedKeys, null);
						return;
					}
					// Local and server selections agree, so the server state is stored unchanged.
					if (currentSelectedKey.equals(selectedKey)) {
						saveAllUsedKeys(selectedKey, rejectedKeys, unresolvedKeys);
						callSafely(RaveAppDataKeysManagerImpl.TAG, listener, selectedKey, rejectedKeys, unresolvedKeys, null);
						return;
					}
					// Local and server selections differ: both become unresolved
					unresolvedKeys.add(currentSelectedKey);
					unresolvedKeys.add(selectedKey);
					// Called with a null listener, so the outcome of the request is not reported.
					RaveAppDataKeysManagerImpl.this.unresolveKeys(null, unresolvedKeys);
					saveAllUsedKeys(null, rejectedKeys, unresolvedKeys);
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, rejectedKeys, unresolvedKeys, null);
					return;
				}
				catch (JSONException e1) {
					RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, null, null, new RaveException(e1));
					return;
				}
			}
		});
		// The request is only queued here. The listener runs later from the response handler.
		this.getServerGateway().queueRequest(request);
	}

	@Override
	public void fetchUnresolved(final AppDataKeyListListener listener) {
		// Offline mode returns the cached unresolved list and makes no request.
		if (MidaLor.isOfflineMode()) {
			callSafely(RaveAppDataKeysManagerImpl.TAG, listener, this.loadUnresolvedKeys(), null);
			return;		
		}
		this.fetchCurrentState(new RaveAppDataKeysStateListener() {
			@Override
			public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException e) {
				if (e instanceof RaveNoNetworkException){
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadUnresolvedKeys(), null);
					return;
				}
				// Passes through the unresolved list and error from fetchCurrentState, which
				// returns nulls on failure.
				callSafely(RaveAppDataKeysManagerImpl.TAG, listener, unresolvedKeys, e);				
			}
		});
	}

	@Override
	public void fetchSelected(final AppDataKeyListener listener) {
		// insureKey runs here and again inside fetchCurrentState. The second call finds the key
		// already present and does nothing.
		this.insureKey();
		if (MidaLor.isOfflineMode()) {
			// Offline mode returns the LastSelected row, matching getLastSelectedKey.
			callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadLastSelectedKey(), null);
			return;		
		}
		this.fetchCurrentState(new RaveAppDataKeysStateListener() {
			@Override
			public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException e) {
				if (e instanceof RaveNoNetworkException){						
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadSelectedKey(), null);
					return;
				}
				callSafely(RaveAppDataKeysManagerImpl.TAG, listener, selectedKey, e);
			}
		});
	}
	
	@Override
	public void fetchAvailable(final AppDataKeyListListener listener) {
		this.insureKey();
		if (MidaLor.isOfflineMode()) {
			// Offline mode returns every cached key, including selected, rejected and unresolved
			// ones.
			callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadAllAvailableKeys(), null);
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONGETRequest("/me/application/save_keys/available", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				if (e != null) {		
					if (e instanceof RaveNoNetworkException){
						// Without a network, the cached keys are returned as a success.
						callSafely(RaveAppDataKeysManagerImpl.TAG, listener, loadAllAvailableKeys(), null);
						return;
					}
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, e);
					return;
				}
				try {
					// The server lists keys under "uuids". A missing array ends in the catch
					// below.
					final ArrayList<String> uuids = RaveAppDataKeysManagerImpl.this.toStringArrayList(response.getJSONArray("uuids"));
					// The cache is rewritten before the listener sees the list.
					saveAllAvailableKeys(uuids);
					callSafely(RaveAppDataKeysManagerImpl.TAG, listener, uuids, null);
				}
				catch (JSONException e1) {
					RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, new RaveException(e1));
				}
			}
		});
		this.getServerGateway().queueRequest(request);
	}

	/**
	 * Registers a new key on the server by POSTing {"uuid": key}. No local rows are touched.
	 */
	private void createKey(final String key, final RaveCompletionListener listener) {
		// A null or badly formed key stops here before any request is built.
		if (!this.validateNotNull("key", key, listener)) {
			return;
		}
		if (!this.validateRaveId("key", key, listener)) {
			return;
		}
		final JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("uuid", key);
		}
		catch (JSONException e) {
			this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONPOSTRequest("/me/application/save_keys", jsonRequest, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, e);
			}
		});
		this.getServerGateway().queueRequest(request);
	}

	/**
	 * Marks the key as selected on the server with a PUT of {"selected": true} to the key's own
	 * path. The cache and observer are updated only on success.
	 */
	@Override
	public void selectKey(final String key, final RaveCompletionListener listener) {
		if (!this.validateNotNull("key", key, listener)) {
			return;
		}
		if (!this.validateRaveId("key", key, listener)) {
			return;
		}
		final JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("selected", true);
		}
		catch (JSONException e) {
			this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONPUTRequest(String.format("/me/application/save_keys/%s", key), jsonRequest, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				if (e == null) {
					// The newly selected key is removed from the cached unresolved list before the
					// rows are rewritten.
					final List<String> unresolvedKeys = RaveAppDataKeysManagerImpl.this.loadUnresolvedKeys();
					unresolvedKeys.remove(key);
					saveAllUsedKeys(key, unresolvedKeys, new ArrayList<String>());
					// Reloads from the database so that the observer sees exactly what was stored.
					RaveAppDataKeysManagerImpl.this.notifyState(RaveAppDataKeysManagerImpl.this.loadSelectedKey(), RaveAppDataKeysManagerImpl.this.loadUnresolvedKeys());
				}
				RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, e);
			}
		});
		this.getServerGateway().queueRequest(request);
	}
	

	@Override
	public void deactivateKey(final String key, final RaveCompletionListener listener) {
		if (!this.validateNotNull("key", key, listener)) {
			return;
		}
		if (!this.validateRaveId("key", key, listener)) {
			return;
		}
		// Sends a DELETE to the key's path. The cached row is removed only when the server reports
		// no error.
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONDELETERequest(String.format("/me/application/save_keys/%s", key), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				if (e == null) {
					RaveAppDataKeysManagerImpl.this.deleteKey(key);
				}
				RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, e);
			}
		});
		this.getServerGateway().queueRequest(request);
	}

	@Override
	public void unresolveKeys(final RaveCompletionListener listener, final List<String> keys) {
		// A null or empty list sends no request, and the listener is not called.
		if ((keys == null) || (keys.size() < 1)) {
			return;
		}
		final JSONObject jsonBody = new JSONObject();
		try {
			// The body has the form {"app_data_keys": [...]}, in the list's order.
			jsonBody.put("app_data_keys", new JSONArray(keys));
		}
		catch (JSONException e) {
			this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, new RaveException(e));
			return;
		}
		RaveServerGateway.RaveJsonObjectRequest request =
				this.getServerGateway().createJSONPUTRequest("/me/application/save_keys/unresolve", jsonBody, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, e);
			}
		});
		this.getServerGateway().queueRequest(request);
	}
	
	@Override
	public void fetchUserKey(final String raveId, final AppDataKeyListener listener) {
		if (!this.validateNotNull("raveId", raveId, listener)) {
			return;
		}
		if (!this.validateRaveId("raveId", raveId, listener)) {
			return;
		}

		// Looks up another user's key. The answer is read from the "uuid" field of the response.
		RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONGETRequest(String.format("/users/%s/save_key", raveId), null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(final JSONObject response, final RaveException e) {
				if (e != null) {
					RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, e);
					return;
				}
				try {
					RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, response.getString("uuid"), e);
				}
				catch (Exception e1) {
					RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, new RaveException(e1));
				}
			}
		});
		this.getServerGateway().queueRequest(request);
	}

	@Override
	public void fetchUserKeySet(final List<String> raveIds, final AppDataKeySetListener listener) {
		// Only the list itself is checked. Its entries are sent as they are, in the form
		// {"user_uuids": [...]}.
		if (!this.validateNotNull("raveIds", raveIds, listener)) {
			return;
		}
		final JSONObject requestJson = new JSONObject();
		final JSONArray userUuids = new JSONArray();
		for (final String raveId : raveIds) {
			userUuids.put(raveId);
		}
		try {
			requestJson.put("user_uuids", userUuids);
			RaveServerGateway.RaveJsonObjectRequest request = this.getServerGateway().createJSONPOSTRequest("/application/users/save_keys", requestJson, new RaveServerGateway.RaveServerJSONResponseHandler() {
				@Override
				public void onResponse(final JSONObject response, final RaveException e) {
					if (e != null) {
						RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, e);
						return;
					}
					try {
						final List<RaveAppDataKeyUserPair> keySets = new ArrayList<RaveAppDataKeyUserPair>();
						final JSONArray jsonKeySets = response.getJSONArray("key_sets");
						// Each entry becomes a user/key pair. One malformed entry fails the whole
						// result, and the listener gets null.
						for (int i = 0; i < jsonKeySets.length(); i++) {
							final JSONObject set = jsonKeySets.getJSONObject(i);
							keySets.add(new RaveAppDataKeyUserPair(set.getString("user_uuid"), set.getString("app_data_key_uuid")));
						}
						RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, keySets, e);
					}
					catch (Exception e1) {
						RaveAppDataKeysManagerImpl.this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, new RaveException(e1));
					}
				}
			});
			this.getServerGateway().queueRequest(request);
		}
		catch (JSONException e) {
			this.callSafely(RaveAppDataKeysManagerImpl.TAG, listener, null, new RaveException(e));
		}
	}
	
	@Override
	public void fetchUserKeySetForContacts(final AppDataKeySetListener listener) {
		final List<String> raveIds = new ArrayList<String>();
		// Gathers the raveId of every contact. With no contacts, the request still goes out with
		// an empty array.
		for (final RaveContact contact : MidaLor.contactsManager.getAll()) {
			raveIds.add(contact.getUser().getRaveId());
		}
		this.fetchUserKeySet(raveIds, listener);
	}
	
	/**
	 * All callSafely overloads do the same thing: they skip a null listener and log any Throwable
	 * the listener throws, so a failing callback cannot escape into the response handler.
	 */
	@Override
	protected void callSafely(final String tag, final AppDataKeySetListener listener, final List<RaveAppDataKeyUserPair> keySets, final RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(keySets, e);
			}
			catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener" + listener.getClass().getName(), t);
			}
		}
	}
	
	private void callSafely(final String tag, final RaveAppDataKeysStateListener listener, final String selectedKey,
			final List<String> rejectedKeys, final List<String> unresolvedKeys, final RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(selectedKey, rejectedKeys, unresolvedKeys, e);
			}
			catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	private void callSafely(final String tag, final AppDataKeyListListener listener, final List<String> keys, final RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(keys, e);
			}
			catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	@Override
	protected void callSafely(final String tag, final AppDataKeyListener listener, final String key, final RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(key, e);
			}
			catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
	/**
	 * Copies each element with getString. An element that cannot be read aborts the conversion
	 * with a JSONException.
	 */
	protected ArrayList<String> toStringArrayList(final JSONArray jsonArray) throws JSONException {
		final ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			result.add(jsonArray.getString(i));
		}
		return result;
	}

	/**
	 * The DAO is looked up through the mediator's session on every call, not cached in a field.
	 */
	private AppDataKeyDao getDAO() {
		return MidaLor.getManager().getMediator().getDaoSession().getAppDataKeyDao();
	}
	
	/**
	 * Replaces the cached used-key state. Every row flagged Selected, Rejected or Unresolved is
	 * removed, then every row carrying one of the given keys, and then one row with a single flag
	 * is inserted per key.
	 */
	private void saveAllUsedKeys(final String selectedKey, final List<String> rejectedKeys, final List<String> unresolvedKeys) {
		this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
		final ArrayList<String> usedKeys = new ArrayList<String>();
		// A null selected key is still put in this list for the key filter.
		usedKeys.add(selectedKey);
		usedKeys.addAll(rejectedKeys);
		usedKeys.addAll(unresolvedKeys);
		// Also removes plain rows for the same keys, such as ones written by saveAllAvailableKeys,
		// so that no key is stored twice.
		this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.in(usedKeys)).buildDelete().executeDeleteWithoutDetachingEntities();
		// LastSelected rows are cleared only when a new selection arrives. With a null selection,
		// a LastSelected row survives unless it was also flagged Selected, rejected or unresolved.
		if (selectedKey != null) {
			this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).buildDelete().executeDeleteWithoutDetachingEntities();
			AppDataKey appDataKey = new AppDataKey();
			appDataKey.setKey(selectedKey);
			appDataKey.setSelected(true);
			appDataKey.setLastSelected(true);
			this.getDAO().insert(appDataKey);
		}
		if (rejectedKeys != null) {
			for (String _rejected: rejectedKeys) {
				AppDataKey appDataKey = new AppDataKey();
				appDataKey.setKey(_rejected);
				appDataKey.setRejected(true);
				this.getDAO().insert(appDataKey);
			}
		}
		if (unresolvedKeys != null) {
			for (String _unresolved: unresolvedKeys) {
				AppDataKey appDataKey = new AppDataKey();
				appDataKey.setKey(_unresolved);
				appDataKey.setUnresolved(true);
				this.getDAO().insert(appDataKey);
			}
		}
	}

	/**
	 * The server list is authoritative. For example, a cache of {a (selected), c} and a server
	 * list of [a, b] deletes c, inserts b as a plain row and leaves a with its flags.
	 */
	private void saveAllAvailableKeys(final ArrayList<String> allKeys) {
		if ( allKeys != null ) {
			// Flagged rows are deleted too when their key is not in the server list.
			this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.notIn(allKeys)).buildDelete().executeDeleteWithoutDetachingEntities();
			List<AppDataKey> dbAppDataKeys = this.getDAO().queryBuilder().build().list();
			HashSet<String> dbKeys = new HashSet<String>();
			for (AppDataKey appDataKey: dbAppDataKeys ) {
				dbKeys.add(appDataKey.getKey());
			}
			for (String _key: allKeys ) {
				if (!dbKeys.contains(_key)) {
					AppDataKey appDataKey = new AppDataKey();
					appDataKey.setKey(_key);
					this.getDAO().insert(appDataKey);			
				}
			}
		}
	}

	private void saveSelectedKey(final String key) {
		if ( key != null ) {
			// Deletes any existing row for this key first, so the insert below cannot duplicate
			// it.
			this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
			List<AppDataKey> dbAppDataKeys = this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).build().list();
			if ( dbAppDataKeys != null) {
				for (AppDataKey dbAppDataKey: dbAppDataKeys) {
					dbAppDataKey.setSelected(false);
				}
			}
			AppDataKey appDataKey = new AppDataKey();
			appDataKey.setKey(key);
			appDataKey.setSelected(true);
			// For a generated 32-character key this is always true, so the row is also marked
			// LastSelected.
			if (appDataKey.getKey().length() > 0) {
				appDataKey.setLastSelected(true);
			}
			this.getDAO().insert(appDataKey);			
		}
	}

	private void deleteKey(final String key) {
		if ( key != null ) {
			this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Key.eq(key)).buildDelete().executeDeleteWithoutDetachingEntities();
		}
	}

	private String loadSelectedKey() {	
		// If several rows are flagged Selected, only the first one the query returns is used. Null
		// means no row is flagged.
		final List<AppDataKey> keys = this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Selected.eq(true)).limit(1).build().list();
		if (( keys != null ) && (keys.size() > 0)){
			return keys.get(0).getKey();
		}
		return null;
	}
	
	private String loadLastSelectedKey() {	
		// Same lookup as above, but on the LastSelected flag.
		final List<AppDataKey> keys = this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.LastSelected.eq(true)).limit(1).build().list();
		if (( keys != null ) && (keys.size() > 0)){
			return keys.get(0).getKey();
		}
		return null;
	}

	
	private ArrayList<String> loadRejectedKeys() {		
		// Returns an empty list rather than null when no row is flagged Rejected.
		final List<AppDataKey> keys = this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Rejected.eq(true)).build().list();
		final ArrayList<String> result = new ArrayList<String>();
		if (( keys != null ) && (keys.size() > 0)){
			for (AppDataKey key: keys) {
				result.add(key.getKey());
			}
		}
		return result;
	}

	private ArrayList<String> loadUnresolvedKeys() {		
		// Returns an empty list rather than null when no row is flagged Unresolved.
		final List<AppDataKey> keys = this.getDAO().queryBuilder().where(AppDataKeyDao.Properties.Unresolved.eq(true)).build().list();
		final ArrayList<String> result = new ArrayList<String>();
		if (( keys != null ) && (keys.size() > 0)){
			for (AppDataKey key: keys) {
				result.add(key.getKey());
			}
		}
		return result;
	}

	private ArrayList<String> loadAllAvailableKeys() {		
		// Reads every row whatever its flags, so the result mixes plain, selected, rejected and
		// unresolved keys.
		final List<AppDataKey> keys = this.getDAO().queryBuilder().build().list();
		final ArrayList<String> result = new ArrayList<String>();
		if (( keys != null ) && (keys.size() > 0)){
			for (AppDataKey key: keys) {
				result.add(key.getKey());
			}
		}
		return result;
	}

}
