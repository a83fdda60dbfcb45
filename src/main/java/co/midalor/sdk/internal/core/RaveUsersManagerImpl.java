/*
 * Serves the SDK's user operations: it reads the signed-in user from the local cache, refreshes or
 * pushes that user to the server, reports users, fetches random users and identities, checks
 * whether accounts exist, and reads or writes custom metadata. Requests take one of two paths.
 * Some go through the "me" or users operation managers, which report back through one operation
 * callback installed just before each call. Others build JSON requests and queue them on the
 * server gateway with a response handler. Server results for the current user update the cached
 * currentUser field and are persisted through saveToCurrentUser, and listener calls go through
 * callSafely overloads that log instead of rethrowing listener exceptions.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveAccessTokenManager;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.util.RaveHashMapUtil;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RaveUsersManagerImpl extends RaveCoreSupport implements RaveUsersManager, RaveCoreUsers  {

    /**
     * Log tag for this class, the fully qualified class name.
     */
    protected final static String TAG = RaveUsersManagerImpl.class.getName();
    
    /**
     * Cached wrapper for the signed-in user. It is set to null when there is no rave id or the id
     * belongs to another account; otherwise it is updated in place, so callers holding the object
     * see new data.
     */
    protected RaveUserImpl currentUser;
    /**
     * Registered current-user observers; being a HashSet, adding the same observer twice registers
     * it once.
     */
    protected Set<RaveCurrentUserObserver> userObservers = new HashSet<RaveCurrentUserObserver>();

    public RaveUsersManagerImpl(Context context) {
        super(context);
    }

    @Override
    public RaveUserImpl getCurrent() {        
        // Fails fast if the SDK is not initialized, before touching the authentication manager or
        // the cache.
        assertInitialized();
        // The rave id comes from the authentication manager's meta user; a missing meta user is
        // treated the same as a missing id.
        RaveMetaUser metaUser = ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser();
        String raveId = metaUser != null ? metaUser.getRaveId() : null;
        if (raveId == null) {
            RaveLog.d(TAG,  "uuid is null");
            // With no rave id there is no signed-in user, so the cached wrapper is dropped and
            // null is returned.
            currentUser = null;
        }
        
        if (raveId != null) {
            
            // Drop the cached user if it belongs to a different account
            if (currentUser != null && !raveId.equals(currentUser.getRaveId())) {
                currentUser = null;
            }
            
            // User data is reloaded from the local cache on every call, so data saved by other
            // paths is picked up. On a cache miss currentUser is left as it was: for id "a" with a
            // cached wrapper for "a", that wrapper is returned unchanged.
            User userData = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(raveId);
            if (userData == null) {
                RaveLog.i(TAG, "No cached user for uuid [" + raveId + "]");
            }
            if (userData != null) {
                if (currentUser == null) {
                    currentUser = new RaveUserImpl(userData);
                } else {
                    // Updating in place keeps the same instance that earlier callers of getCurrent
                    // received.
                    currentUser.setUserData(userData);
                }
            }
        }
        return currentUser;
    }
    
    /**
     * The me manager holds one operation callback, so this listener is installed right before
     * putMe or postProfileImage starts; a later setOperationCallback call replaces it. Only a User
     * result reaches the listener; other result types produce no call.
     */
    private void setUpdateCurrentUserListener(final RaveCompletionListener listener) {
        final String TAG = RaveUsersManagerImpl.TAG;
        MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {

            @Override
            public void publishResult(int operation, Object result) {
                if (result instanceof User) {
                    User userData = (User) result;
                    if (currentUser != null) {
                        currentUser.setUserData(userData);
                    } else {
                        currentUser = new RaveUserImpl(userData);
                    }
                    // Persists the new data with no change set, unlike the /me response path,
                    // which passes the parsed change set.
                    saveToCurrentUser(userData, null, false);
                    callSafely(TAG, listener, null);
                }
            }

            @Override
            public void error(int operation, String msg) {
                // The operation code and message are turned into a RaveException by
                // createException.
                callSafely(TAG, listener, RaveCoreSupport.createException(operation, msg));
            }                
        });
    }
    
    @Override
    public void updateCurrent(final RaveCompletionListener callback) {
        assertInitialized();
        // With no third-party source (null or empty) the /me refresh runs directly; otherwise
        // third-party info is fetched first and the refresh runs only after that.
        String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
        
        if (thirdPartySource == null || "".equals(thirdPartySource)) {
            updateMe(callback);
        } else {
            MidaLor.authenticationManager.fetchThirdPartyInfo(thirdPartySource, new RaveAuthenticationManager.RaveConnectStateListener() {

                @Override
                public void onComplete(boolean success, String origin, RaveException exception) {
                    // A non-null exception ends the chain and goes to the callback; in every other
                    // case the /me refresh follows.
                    if (exception != null) {
                        callSafely(TAG, callback, exception);
                    } else {
                        updateMe(callback);
                    }
                }
                
            });
        }
    }
    
    private void updateMe(final RaveCompletionListener callback) {
        // GET /me with no body; the response goes through handleMeResponse, which pushUserChanges
        // shares.
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest("/me", null, new RaveServerGateway.RaveServerJSONResponseHandler() {

            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                handleMeResponse(response, exception, callback);
            }
            
        } );
        getServerGateway().queueRequest(request);
    }
    
    /**
     * Expects a "user" object in the response. A missing key or malformed data throws
     * JSONException, which reaches the callback wrapped in a RaveException.
     */
    private void handleMeResponse(JSONObject response, RaveException exception, RaveCompletionListener callback) {
        if (exception != null) {
            callSafely(TAG, callback, exception);
        } else {
            try {
                JSONObject userJson = response.getJSONObject("user");
                // parseIntoCurrentUser returns both the parsed DAO user and the set of changed
                // fields.
                UserParseResult parseResult = parseIntoCurrentUser(userJson);
                
                if (currentUser != null) {
                    currentUser.setUserData(parseResult.user);
                } else {
                    currentUser = new RaveUserImpl(parseResult.user);
                }
                // The parsed change set is passed along when saving.
                saveToCurrentUser(parseResult.user, parseResult.changeSet, false);
                
                // The exception is null on this branch, so the callback receives a success.
                callSafely(TAG, callback, exception);
            } catch (JSONException e) {
                callSafely(TAG, callback, new RaveException(e));
            }
        }
    }
    
    @Override
    public void pushCurrent(final RaveCompletionListener callback) {
        // Needs currentUser to be loaded already, for example through getCurrent, because its DAO
        // user is read directly two lines below.
        assertInitialized();
        setUpdateCurrentUserListener(callback);        
        MidaLor.getManager().getMeManager().putMe(currentUser.getDaoUser());
    }
    
    @Override
    public void pushUserChanges(RaveUserChanges userChanges, final RaveCompletionListener callback) {
        
        // Builds {"user": {...}}. putOpt skips null values, so only the fields set on userChanges
        // are sent: with only email set, the body is {"user":{"email":"..."}}.
        JSONObject request = new JSONObject();
        JSONObject json = new JSONObject();
        
        try {
            json.putOpt("display_name", userChanges.displayName);
            json.putOpt("name", userChanges.realName);
            json.putOpt("email", userChanges.email);
            json.putOpt("gender", userChanges.gender);
            // Birthdate is converted with toServerDate only when present; a null birthdate is left
            // out by putOpt.
            json.putOpt("birthdate", userChanges.birthdate == null ? null : toServerDate(userChanges.birthdate));
            request.put("user", json);
            
        } catch (JSONException e) {
            callSafely(TAG, callback, new RaveException(e));
            return;
        }
        
        // PUT /me; the server's reply is parsed exactly as a refresh, so the returned user
        // replaces the cached one.
        RaveServerGateway.RaveJsonObjectRequest httpRequest = getServerGateway().createJSONPUTRequest("/me", request, new RaveServerGateway.RaveServerJSONResponseHandler() {

            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                handleMeResponse(response, exception, callback);
            }
            
        } );
        getServerGateway().queueRequest(httpRequest);
    }
    
    @Override
    public void reportUser(String raveId, String additionalInfo,
            final RaveCompletionListener callback) {
        // A null or invalid rave id is reported to the callback by the validators, and nothing is
        // sent.
        if (!validateNotNull("raveId", raveId, callback)) { return; }
        if (!validateRaveId("raveId", raveId, callback)) { return; }
        
        
        JSONObject request = new JSONObject();
        JSONObject userJson = new JSONObject();
        
        // additionalInfo is cut to its first 64 chars: a 100-char string sends only chars 0 to 63.
        // Length counts UTF-16 units, not code points.
        if (additionalInfo != null && additionalInfo.length() > 64) {
            additionalInfo = additionalInfo.substring(0, 64);
        }
        
        try {
            userJson.putOpt("uuid", raveId);
            request.put("user", userJson);
            // The "data" key is present only when extra info was given.
            if (additionalInfo != null) {
                request.put("data", additionalInfo);
            }
            
        } catch (JSONException e) {
            callSafely(TAG, callback, new RaveException(e));
            return;
        }
        
        final String TAG = RaveUsersManagerImpl.TAG;
        // POST /me/report_user; the response body is ignored, and only the exception, null on
        // success, reaches the callback.
        RaveServerGateway.RaveJsonObjectRequest httpRequest = getServerGateway().createJSONPOSTRequest("/me/report_user", request, new RaveServerGateway.RaveServerJSONResponseHandler() {

            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                callSafely(TAG, callback, exception);
            }
            
        } );
        getServerGateway().queueRequest(httpRequest);
    }
    
    @Override
    public void reportUser(String raveId, RaveCompletionListener callback) {
        // Reports with no additional info, so the request carries only {"user":{"uuid":...}}.
        reportUser(raveId, null, callback);
    }

    @Override
    public void pushProfilePicture(String path, final RaveCompletionListener callback) {
        assertInitialized();
        // The upload result comes back as a User through the same listener, so it updates
        // currentUser and is persisted like pushCurrent's result.
        setUpdateCurrentUserListener(callback);        
        MidaLor.getManager().getMeManager().postProfileImage(path);
    }
    
    /**
     * Adapts manager results for a RaveUsersListener. A list is delivered only if it is empty or
     * its first element is a User, in which case it is converted to RaveUser wrappers. Other
     * results, and every result when callback is null, are dropped without a call.
     */
    protected IOperationManager.IOperationCallback createUsersListenerCallbackAdapter(final RaveUsersListener callback) {
        return new IOperationManager.IOperationCallback() {

            @Override
            public void publishResult(int operation, Object result) {
                if (callback == null) {
                } else if (result instanceof List) {
                    
                    List result2 = (List) result;
                    // Only the first element is checked; an empty list passes through as an empty
                    // user list.
                    if (result2.size() == 0  || result2.get(0) instanceof User) {
                        List<User> users = (List<User>) result;
                        List<RaveUser> rusers = convertUsers(users);
                        callSafely(TAG, callback, rusers, null);
                    }
                }
            }

            @Override
            public void error(int operation, String msg) {
                if (callback != null) {
                    callSafely(TAG, callback, null, RaveCoreSupport.createException(operation, msg));
                }
            }
        };
    }
    
    @Override
    public void fetchRandomUsersForApplication(RaveUsersListener callback) {
        assertInitialized();
        // Each overload installs a fresh adapter on the me manager, then starts the fetch; the
        // overloads differ only in the arguments forwarded.
        IOperationManager.IOperationCallback adapter = createUsersListenerCallbackAdapter(callback);
        
        MidaLor.getManager().getMeManager().setOperationCallback(adapter);
        MidaLor.getManager().getMeManager().getRandomUsersForApplication();
    }

    @Override
    public void fetchRandomUsersForApplication(String category, RaveUsersListener callback) {
        assertInitialized();
        IOperationManager.IOperationCallback adapter = createUsersListenerCallbackAdapter(callback);
        
        MidaLor.getManager().getMeManager().setOperationCallback(adapter);
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(category);
    }

    @Override
    public void fetchRandomUsersForApplication(
            String category,
            boolean forceLike,
            int limit, 
            RaveUsersListener callback) {

        assertInitialized();
        IOperationManager.IOperationCallback adapter = createUsersListenerCallbackAdapter(callback);        
        
        MidaLor.getManager().getMeManager().setOperationCallback(adapter);
        // Category, forceLike and limit are forwarded unchanged.
        MidaLor.getManager().getMeManager().getRandomUsersForApplication(category, forceLike, limit);
    }
    
    @Override
    public RaveUser getUserById(String raveId) {
        assertInitialized();
        // Cache lookup only, with no network request. It returns null when the user is not cached
        // and a new wrapper on every hit, unlike getCurrent's reused instance.
        User user = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(raveId);

        if (user == null) {
            return null;
        } else {
            return new RaveUserImpl(user);
        }
    }

    @Override
    public void updateUserById(String raveId, RaveCompletionListener callback) {
        assertInitialized();
        // Goes through the users manager, not the me manager, with a plain completion callback;
        // the fetched user is not handed to the callback.
        MidaLor.getManager().getUsersManager().setOperationCallback(createCompletionCallback(TAG, callback));
        MidaLor.getManager().getUsersManager().getUsersByUuid(raveId);
    }

    @Override
    public void fetchAccessToken(AccessTokenListener callback) {
        assertInitialized();
        // Token retrieval is delegated entirely to RaveAccessTokenManager with this manager's
        // context.
        RaveAccessTokenManager.fetchAccessToken(getContext(), callback);
    }

    @Override
    public void fetchIdentities(RaveIdentitiesListener callback) {
        assertInitialized();
        // Same pattern as the random-user fetches: install the adapter, then start the operation.
        IOperationManager.IOperationCallback adapter = createIdentitiesListenerCallbackAdapter(callback);
        
        MidaLor.getManager().getMeManager().setOperationCallback(adapter);
        MidaLor.getManager().getMeManager().getIdentities();
    }

    @Override
    public void fetchIdentitiesForApplication(RaveIdentitiesListener callback) {
        assertInitialized();
        IOperationManager.IOperationCallback adapter = createIdentitiesListenerCallbackAdapter(callback);

        MidaLor.getManager().getMeManager().setOperationCallback(adapter);
        MidaLor.getManager().getMeManager().getIdentitiesForApplication();
    }

    @Override
    public void checkThirdPartyAccountExists(String thirdPartyId, final RaveAccountExistsListener listener) {
        assertInitialized();
        // A null id is reported as not existing, no password, plus an error, with no request sent.
        if (thirdPartyId == null) {
            callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
            return;
        }
        
        String thirdPartySource = RaveSettings.get(RaveSettings.General.ThirdPartySource);
        if (thirdPartySource == null) {
            callSafely(TAG, listener, false, false, new RaveException("No RaveThirdPartySource set"));
            return;            
        }

        String url;
        try {
            url = "/" + thirdPartySource + "/email/verify?email=" + URLEncoder.encode(thirdPartyId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            callSafely(TAG, listener, false, false, new RaveException(e));
            return;
        }
        
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(url, null, new RaveServerGateway.RaveServerJSONResponseHandler() {

            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                if (exception != null) {
                    callSafely(TAG, listener, false, false, exception);
                } else try {
                    // Both "exists" and "has_password" are required; either missing throws
                    // JSONException, and the listener gets false, false and the error.
                    boolean exists = response.getBoolean("exists");
                    boolean hasPassword = response.getBoolean("has_password");
                    callSafely(TAG, listener, exists, hasPassword, exception);
                } catch (JSONException e) {
                    callSafely(TAG, listener, false, false, new RaveException(e));
                }
            }
        });
        getServerGateway().queueRequest(request);
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public void checkAccountExists(String email, final RaveAccountExistsListener listener) {
        assertInitialized();
        if (email == null) {
            callSafely(TAG, listener, false, false, new RaveException("email parameter must not be null"));
            return;
        }

        // Any non-empty list result counts as an existing account. hasPassword is always false on
        // this path, and an empty or non-list result means not found.
        MidaLor.getManager().getUsersManager().setOperationCallback(new IOperationManager.IOperationCallback() {

            @Override
            public void publishResult(int operation, Object result) {
                if (result instanceof List 
                        && ((List) result).size() > 0) {            
                    callSafely(TAG, listener, true, false, null);
                } else {
                    callSafely(TAG, listener, false, false, null);
                }
            }

            @Override
            public void error(int operation, String msg) {
                callSafely(TAG, listener, false, false, RaveCoreSupport.createException(operation, msg));                   
            }
            
        });
        MidaLor.getManager().getUsersManager().checkUser(email);
    }
    
    // =========================================================================================
    // RaveCurrentUserObservers
    // ========================================================================================= 

    @Override
    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        // Adding an observer already present has no effect.
        userObservers.add(observer);
    }

    @Override
    public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
        userObservers.remove(observer);
    }

    @Override
    public void fireUserDataChanged(Collection<String> changeSet) {
        // Iterates over a copy, so an observer may add or remove observers during userChanged
        // without a ConcurrentModificationException. A throwing observer is logged and the rest
        // are still notified.
        for (RaveCurrentUserObserver observer : new HashSet<RaveCurrentUserObserver>(userObservers)) {
            try {
                observer.userChanged(changeSet);
            } catch (Throwable t) {
                RaveLog.e(TAG, "There was an exception calling RaveUserObserver [" + observer + "]", t);
            }
        }
        
    }
    
    /**
     * Wraps each DAO user in order, into a list presized to the input.
     */
    private static List<RaveUser> convertUsers(List<User> daoUsers) {
        List<RaveUser> users = new ArrayList<RaveUser>(daoUsers.size());
        for (User daoUser : daoUsers) {
            users.add(new RaveUserImpl(daoUser));
        }
        return users;
    }
    
    /**
     * Same filtering as the users adapter, but for identity strings: a list is delivered only if
     * it is empty or its first element is a String.
     */
    protected IOperationManager.IOperationCallback createIdentitiesListenerCallbackAdapter(final RaveIdentitiesListener callback) {
        return new IOperationManager.IOperationCallback() {

            @SuppressWarnings("rawtypes")
            @Override
            public void publishResult(int operation, Object result) {
                if (callback == null) {
                } else if (result instanceof List) {
                    
                    List result2 = (List) result;
                    if (result2.size() == 0  || result2.get(0) instanceof String) {
                        List<String> ids = (List<String>) result;
                        callSafely(TAG, callback, ids, null);
                    }
                }
            }

            @Override
            public void error(int operation, String msg) {
                if (callback != null) {
                    callSafely(TAG, callback, null, RaveCoreSupport.createException(operation, msg));
                }
            }
        };
    }
    
    /**
     * A null listener is skipped, and any Throwable thrown by the listener is logged, not
     * propagated into the manager or gateway that invoked the callback.
     */
    protected void callSafely(String logTag, RaveIdentitiesListener listener, List<String> identities, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(identities, exception);
            } catch (Throwable t) {
                RaveLog.e(logTag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
    
    /**
     * Same guarding as the identities overload, for account-existence results.
     */
    private void callSafely(String logTag, RaveAccountExistsListener listener, boolean exists, boolean hasPassword, RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(exists, hasPassword, exception);
            } catch (Throwable t) {
                RaveLog.e(logTag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
    
    @Override
    public void fetchCustomMetadata(final RaveCustomMetadataListener listener) {
      // GET me/metadata. The "custom_metadata" field is read as a string and turned into a map by
      // RaveHashMapUtil.
      RaveServerGateway.RaveServerJSONResponseHandler handler = new RaveServerGateway.RaveServerJSONResponseHandler() {
        
        @Override
        public void onResponse(JSONObject response, RaveException exception) {
          if (exception != null) {
            callSafely(TAG, listener, null, exception);
            return;
          }
            
          try {
            // A missing or non-string "custom_metadata" throws JSONException, so the listener gets
            // a null map and the wrapped error.
            final HashMap<String, String> customMetadata = RaveHashMapUtil.rs_mapFromMetadataString(response.getString("custom_metadata"));
            callSafely(TAG, listener, customMetadata, null);
          } catch(JSONException e) {
            RaveLog.e(TAG, "Error fetching custom metadata");
            callSafely(TAG, listener, null, new RaveException(e));
          }
          
        }
      };
      
      RaveServerGateway.RaveJsonObjectRequest jsonRequest = getServerGateway().createJSONGETRequest("me/metadata", null, handler);
      getServerGateway().queueRequest(jsonRequest);
    }
    
    /**
     * Same guarding as the other callSafely overloads, for metadata results.
     */
    private void callSafely(final String TAG2, RaveCustomMetadataListener listener, HashMap<String, String> customMetadata,
        RaveException exception) {    
      if (listener != null) {
          try {
              listener.onComplete(customMetadata, exception);
          } catch (Throwable t) {
              RaveLog.e(TAG2, "Error calling onComplete for listener " + listener.getClass().getName(), t);
          }
      }
    }
    
    @Override
    public void setCustomMetadata(HashMap<String, String> customMetadata, final RaveCompletionListener completionListener) {
      // The map's entries become a JSON object, sent as {"custom_metadata": {...}} in a POST to
      // me/metadata.
      JSONObject raw_custom_metadata = new JSONObject(customMetadata);
      
      final JSONObject payload = new JSONObject();
      
      try { 
        payload.put("custom_metadata", raw_custom_metadata);

      } catch (JSONException e) {
        RaveLog.e(TAG, "Error setting metadata paylaod");
      }
      
      RaveServerGateway.RaveJsonObjectRequest jsonRequest = getServerGateway().createJSONPOSTRequest("me/metadata", payload, new RaveServerGateway.RaveServerJSONResponseHandler() {
        
        @Override
        public void onResponse(JSONObject response, RaveException exception) {
          // Only the exception, null on success, is passed on; the response body is ignored.
          callSafely(TAG, completionListener, exception);
          
        }
      });
      
      getServerGateway().queueRequest(jsonRequest);
    }
}
