/*
 * Fetches a game token by POSTing the app's identity fields to a token service, stores it in
 * bfgSettings together with the environment (language plus app version) it was issued for, and
 * hands it to callers. initialize builds the singleton and its Volley queue, opens the gateway,
 * and starts a request when no usable token is stored. waitForToken either answers at once from
 * the stored token or queues the listener until the in-flight request ends. A request chain clears
 * the stored token and retries failures after a delay. On success it stores the token, flushes the
 * queued listeners and posts a token-available notification.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgGameTokenManager {
    public static final String TOKEN_AVAILABLE_NOTIFICATION = "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION";
    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    private static final String TAG = "bfgGameTokenManager";
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgGameTokenManager sInstance;
    private boolean mInitialized = false;

    private RequestQueue mRequestQueue;
    /**
     * Non-null while a request chain runs, including between retries, since only success or a
     * missing service id clears it; it gates new requests and the refreshing notification.
     */
    private MockableStringRequest mActiveTokenRequest = null;
    /**
     * Guarded by the class lock: waitForToken is a synchronized static method, and
     * flushTokenListeners copies and clears the list under the same lock.
     */
    private List<TokenListener> mTokenListeners = new ArrayList<>();

    private static final int MAX_RETRIES_ALLOWED = 10;
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;
    private static final int TOKEN_RETRY_DELAY = 10000;
    /**
     * Counts down once per failed attempt and is reset to 10 after a success, so one chain makes
     * at most 11 requests: the first plus 10 retries.
     */
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;

    public interface TokenListener {
        void onCompletion(String token);
        void onError(Exception ex);
    }

    private bfgGameTokenManager() {
    }

    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sInstance == null) {
            sInstance = new bfgGameTokenManager();
            sInstance.mInitialized = true;
            // NoCache here and setShouldCache(false) on the request keep token replies from being
            // served from a cache.
            sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();

            // The observer is invoked by method name, so notificationAppResume must keep that
            // exact name and public signature.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);

            bfgLog.debug(TAG, "STARTUP: initialize completed");

            // open gateway
            sGateway.open();

            // The gateway is already open at this point, which matters because getCachedToken goes
            // through getInstance and its waitUntilOpen.
            if (getCachedToken() == null) {
                sInstance.requestToken();
            }
        } else {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    }

    private static bfgGameTokenManager getInstance() {
        sGateway.waitUntilOpen();

        return sInstance;
    }

    public synchronized static void waitForToken(TokenListener tokenListener) {
        bfgGameTokenManager instance = getInstance();
        if (tokenListener == null) {
            return;
        }

        String serviceIdentifier = getGameServiceId();
        if (bfgTextUtils.isEmpty(serviceIdentifier)) {
            tokenListener.onError(new Exception("No game service identifier"));
            return;
        }

        // When a request is already in flight, the listener is only queued and will get that
        // request's outcome.
        if (instance.mActiveTokenRequest == null) {
            String token = getCachedToken();
            if (token != null) {
                tokenListener.onCompletion(token);
                return;
            } else if (getEnvironmentMatch()) {
                tokenListener.onError(new Exception("Token refresh failed"));
                return;
            }

            instance.requestToken();
        }

        instance.mTokenListeners.add(tokenListener);
    }

    public static String getGameServiceId() {
        return Config.Companion.getInstance().getTackleboxMarketingConfig().getGameServiceIdentifier();
    }

    /**
     * A device in language "en" running version "2.1.0" yields "en_2.1.0"; a change to either part
     * makes any stored token count as absent.
     */
    private static String getTokenEnvironment() {
        // Combines the used language and the app version to represent the environment in which the token is retrieved
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    private static boolean getEnvironmentMatch() {
        // A missing stored environment gives null, and equals(null) is false, so that case counts
        // as no match.
        return getTokenEnvironment().equals(bfgSettings.getString("game_service_token_environment", null));
    }

    public void notificationAppResume(NSNotification notification) {
        // Refreshes only when nothing usable is stored and no chain is running, so a resume during
        // retries does not start a second chain.
        if (getCachedToken() == null && mActiveTokenRequest == null) {
            requestToken();
        }
    }

    public static String getCachedToken() {
        if (!getInstance().mInitialized) {
            return null;
        }

        // A token stored for another language or app version is treated as missing.
        if (!getEnvironmentMatch()) {
            return null;
        }

        return bfgSettings.getString("game_service_token", null);
    }

    /**
     * Every queued listener gets the same outcome; the queue is emptied first so none is called
     * twice.
     */
    private void flushTokenListeners() {
        // Read once, so every listener in this flush gets the same value; a null token becomes
        // onError.
        String token = getCachedToken();
        List<TokenListener> listeners;
        synchronized (bfgGameTokenManager.class) {
            listeners = new ArrayList<>(mTokenListeners);
            mTokenListeners.clear();
        }
        for (TokenListener listener : listeners) {
            if (token == null) {
                listener.onError(new Exception("Token refresh failed"));
            } else {
                listener.onCompletion(token);
            }
        }
    }

    private void requestToken() {
        // Clearing first makes getCachedToken return null during the refresh, so waitForToken
        // queues callers instead of handing out the old token.
        bfgSettings.set("game_service_token", (String)null);

        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // Retries call this method again while mActiveTokenRequest is still set, so the refreshing
        // notification is posted only at the start of a chain.
        if (mActiveTokenRequest == null && center != null) {
            center.postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0L);
        }

        final String serviceIdentifier = getGameServiceId();
        if (bfgTextUtils.isEmpty(serviceIdentifier)) {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");

            // this is fatal, nothing we can do
            mActiveTokenRequest = null;
            // Queued listeners get onError here, because the token was just cleared above.
            flushTokenListeners();

            return;
        }

        final String store;
        // Any store name other than "amazon" is sent to the service as "play".
        switch (bfgAppUtils.getAppStoreName()) {
            case "amazon":
                store = "amazon";
                break;
            default:
                store = "play";
                break;
        }

        final String locale = bfgUtils.userPreferredLanguage();
        final String versionCode = bfgUtils.getAppVersionName();
        // Captured now so the reply can be checked against the environment current at reply time;
        // this captured value is what gets stored as the token's environment.
        final String environment = getTokenEnvironment();

        String tackleboxServiceHost = bfgSettings.getString("bfg_game_token_service", "https://identity-service.example");
        String url = tackleboxServiceHost + "/identity/gameTokens";
        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If language or version changed while the request was out, the reply is dropped
                // and a new request is scheduled, which will carry the new environment.
                if (!getTokenEnvironment().equals(environment)) {
                    retryToken();
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when the key is absent, so a missing token
                    // also ends in the catch and retries.
                    String token = json.getString("token");
                    if (!bfgTextUtils.isEmpty(token)) {
                        bfgSettings.set("game_service_token", token);
                        bfgSettings.set("game_service_token_environment", environment);
                        resetRetriesAvailable();
                    } else {
                        bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                        retryToken();
                        return;
                    }
                } catch (JSONException ex) {
                    retryToken();
                    return;
                }

                // Cleared before flushing, so a listener that calls waitForToken sees no active
                // request and is answered from the stored token.
                mActiveTokenRequest = null;
                flushTokenListeners();

                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(TOKEN_AVAILABLE_NOTIFICATION, null), 0L);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                retryToken();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("bundleExternalId", bfgUtils.getAppIdentifier());
                params.put("gameExternalId", serviceIdentifier);
                params.put("languageCode", locale);
                params.put("marketplace", store);
                params.put("version", versionCode);
                params.put("platform", "android");

                JSONObject json = new JSONObject(params);
                // Sends six string fields as one flat JSON object, encoded by getBytes() with the
                // platform default charset.
                return json.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Volley makes no retries of its own (zero retries, zero backoff) and each attempt times
        // out after 2000 ms; retrying is left to retryToken.
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0.0f));
        mActiveTokenRequest.setShouldCache(false);
        mRequestQueue.add(mActiveTokenRequest);
    }

    private void retryToken() {
        if (mRetriesAvailable > 0) {
            mRetriesAvailable--;
            // new Handler() binds to the calling thread's looper, and Volley's default delivery
            // runs response callbacks on the main thread, so the retry runs there 10 seconds
            // later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        } else {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
        }
    }

    private void resetRetriesAvailable() {
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }
}
