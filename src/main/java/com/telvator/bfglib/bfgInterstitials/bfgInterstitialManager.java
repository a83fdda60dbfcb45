/*
 * Fetches interstitial scenarios for named placements from a server, downloads their images, and
 * drives a presenting activity to show them. A show request records the placement and listener and
 * starts a 5-second expiration timer. It then waits for a game token and a Rave id, requests the
 * scenario JSON, and reduces localized fields to the response language. It parses the result with
 * Gson and downloads each uncached asset before reporting completion. A single shared instance
 * holds the presenting state (placement, scenario, activity, listener and a show generation
 * counter) under one lock, and initialize must run before getInstance can return. User actions
 * reported by the activity are logged as tracking and carried out, and most of them then end the
 * presentation.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.BfgDiskBasedCache;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ReplaceNullCheck", "WeakerAccess", "SameParameterValue"})
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {
    // IntentService that posts a single transition event to the scenario service on its worker
    // thread, blocking until a response arrives or the wait times out.
    public static class TransitionDispatchService extends IntentService {
        public TransitionDispatchService() {
            super("TransitionDispatchService");
        }

        @Override
        public void onHandleIntent(Intent intent) {
            // The intent data carries the transition id, which willPerformTransition sets; without
            // it there is nothing to post.
            if (intent.getData() == null) {
                bfgLog.e(TAG, "Null data in intent provided to transition service.");
                return;
            }
            String transitionId = intent.getData().toString();
            // Only the cached token is used, with no wait for a refresh, so without a cached token
            // the event is dropped after a log line.
            String token = bfgGameTokenManager.getCachedToken();
            if (token == null) {
                bfgLog.e(TAG, "Cannot transition properly due to invalid game token.");
                return;
            }
            // The user is identified as the current Rave id with a ":raveid" suffix, and the
            // timezone parameter is the device zone id, for example "America/New_York".
            String urlBuilder = String.format(Locale.US, "https://scenario.example/scenario/v1/transitions/%s?user=%s:raveid&gametoken=%s&timezone=%s", transitionId, bfgRave.sharedInstance().currentRaveId(), token, TimeZone.getDefault().getID());
            // The future serves as both the success and the error listener, so this worker thread
            // can block on get below.
            RequestFuture<String> future = RequestFuture.newFuture();
            // getHeaders adds a Basic Authorization header made by Base64-encoding a fixed
            // credential string with NO_WRAP, which keeps newlines out of the header value.
            final MockableStringRequest transitionRequest = new MockableStringRequest(Request.Method.POST, urlBuilder, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String creds = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                    return params;
                }
            };
            // Zero retries and a 4500 ms socket timeout, matching the future wait below, so the
            // request cannot keep retrying after the wait gives up.
            transitionRequest.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, 0));
            // Transition posts are events and are never answered from the disk cache.
            transitionRequest.setShouldCache(false);
            // Reads the shared queue directly, without the gateway, so initialize must already
            // have created and started it.
            sSharedInstance.mRequestQueue.add(transitionRequest);
            try {
                // Blocks the service thread; the response body is discarded and only failures are
                // logged below.
                future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Each failure case is only logged; the transition event is not retried.
                bfgLog.e(TAG, "Dispatch for transition " + transitionId + " interrupted");
            } catch (ExecutionException e) {
                bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionId);
            } catch (TimeoutException e) {
                bfgLog.e(TAG, "Dispatch of transition " + transitionId + " timed out");
            }
        }
    }

    //region Constants
    private static final String TAG = bfgInterstitialManager.class.getSimpleName();
    // Default scenario endpoint; loadPlacementFromServer uses the bfg_interstitial_service setting
    // in its place when that setting is present.
    private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.example/scenario/v2/scenario";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    // Socket timeout for each image request; image requests are also given zero retries.
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30 * 1000;
    // Limits the whole show, from request until the scenario and images are ready, and also serves
    // as the scenario request timeout; messages report it as 5000 / 1000 = 5 seconds.
    private static final int SHOW_TIMEOUT_MS = 5 * 1000;
    // 15 * 1024 * 1024 = 15,728,640 bytes of disk cache for downloaded images under the app cache
    // directory.
    private static final int DISK_CACHE_SIZE = 15 * 1024 * 1024;
    // 259200 seconds is three days; it becomes the max-age of image responses that arrive without
    // a Cache-Control header.
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 259200;
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 4500;
    //endregion

    //region Internal Members
    private static final bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
    // Stays closed until initialize finishes; getInstance blocks on it.
    private static final Gateway sGateway = new Gateway(bfgInterstitialManager.class.getSimpleName());
    // Created in initialize and null before that call.
    private RequestQueue mRequestQueue;
    // Non-null from a show request until the show is reset; isPresenting and the
    // one-show-at-a-time check in showPlacement both read it.
    private String mPresentingPlacement = null;
    private bfgInterstitialScenarioParam mPresentingScenario = null;
    // Set only by attachPresentingActivity, and only while a show is pending.
    private bfgInterstitialActivity mPresentingActivity = null;
    private PlacementListener mPresentingListener = null;
    // Generation counter for shows. Callbacks capture it when a show starts, and isShowingInSync
    // compares the captured value with this field. Example: a show starts at 3, times out,
    // clearPresenting raises the counter to 4, and the late scenario callback carrying 3 is
    // rejected.
    private int mPresentingId = 0;
    // Guards the timer and the presenting fields across the timer thread, Volley response
    // callbacks and the public entry points.
    private final Object mInterstitialManagerLock = new Object();
    // Non-null only while a show waits for its scenario; onScenarioFetched checks it before
    // opening the activity.
    private Timer mShowExpirationTimer;
    // Most recent tracking params with a non-zero clicked value, returned by lastClickedTracking.
    private bfgInterstitialTrackingParams mLastClickedParam;
    //endregion

    //region Object Life Cycle
    private bfgInterstitialManager() {
    }

    // Synchronized on the class, so concurrent calls run one at a time. When the base context is
    // null it returns early and leaves the gateway closed, and getInstance then keeps blocking.
    public static synchronized void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (!bfgAssert.isNotNull(bfgManager.getBaseContext(), "Unable to initialize Interstitial Manager. Context cannot be null.")) {
            return;
        }
        // Images are cached in a "bfginterstitials" folder inside the app cache directory, capped
        // at DISK_CACHE_SIZE.
        File rootCacheDir = bfgManager.getBaseContext().getCacheDir();
        File diskCacheDirectory = new File(rootCacheDir, "bfginterstitials");
        Cache diskCache = new BfgDiskBasedCache(diskCacheDirectory, DISK_CACHE_SIZE);
        Network network = new BasicNetwork(new HurlStack());
        bfgInterstitialManager.sSharedInstance.mRequestQueue = new RequestQueue(diskCache, network);
        // Token refresh notifications are routed by method name to handleTokenChangeNotification,
        // so that public method must keep its name and signature.
        NSNotificationCenter.defaultCenter().addObserver(bfgInterstitialManager.sSharedInstance, "handleTokenChangeNotification", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
        // Starting the queue launches its cache and network dispatcher threads; no request runs
        // before this call.
        bfgInterstitialManager.sSharedInstance.mRequestQueue.start();
        bfgPlacementsInternal.registerProvider(bfgInterstitialManager.sSharedInstance);
        // A missing game service id only produces a log line here; isEnabled is what reports the
        // disabled state to the placements system.
        if (bfgTextUtils.isEmpty(bfgGameTokenManager.getGameServiceId())) {
            bfgLog.i(TAG, "Disabled, no game service id");
        }
        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened last, so getInstance callers only ever see a fully set-up instance.
        sGateway.open();
    }

    // Blocks the caller until initialize has completed.
    public static bfgInterstitialManager getInstance() {
        sGateway.waitUntilOpen();
        return bfgInterstitialManager.sSharedInstance;
    }

    // Neither locked nor gated; returns null until some tracking event has recorded a click.
    public static bfgInterstitialTrackingParams lastClickedTracking() {
        return sSharedInstance.mLastClickedParam;
    }
    //endregion

    //region External API
    public static void showPlacement(final String placementKey, final PlacementListener listener) {
        // The public path passes deferOnSuppression as false, so a suppressed placement is
        // reported as an error and not queued for later; logPlacement passes true instead.
        sSharedInstance.showPlacement(placementKey, false, listener);
    }

    // Wraps the public listener. onScenarioFetched returns true, so images are always downloaded.
    // No presenting state is touched, so caching can run while another placement is showing.
    public static void cachePlacement(final String placementKey, final CacheListener listener) {
        sSharedInstance.cachePlacement(placementKey, new InternalCacheListener() {
            @Override
            public void onCompletion(bfgInterstitialScenarioParam scenario) {
                if (listener != null) {
                    // The scenario id is passed as the channelSource argument.
                    listener.onCompletion(placementKey, scenario.id);
                }
            }

            @Override
            public boolean onScenarioFetched() {
                return true;
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(placementKey, e);
                }
            }
        });
    }

    // Called by the interstitial activity when it starts. The call is ignored when an activity is
    // already attached or no show is pending. Otherwise it pauses the app and suppresses
    // game-reporting placements, and detachPresentingActivity undoes both.
    protected static void attachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        if (sSharedInstance.mPresentingActivity != null) {
            return;
        }

        if (sSharedInstance.mPresentingPlacement == null) {
            return;
        }

        bfgGameReporting.sharedInstance().setSuppressPlacement(true);
        bfgManager.pauseApp();
        sSharedInstance.mPresentingActivity = presentingActivity;
        // The scenario may still be loading; in that case onCompletion presents it when ready.
        // Either order works because each side checks the field the other one sets.
        if (sSharedInstance.mPresentingScenario != null) {
            presentingActivity.presentWithScenario(sSharedInstance.mPresentingScenario);
        }
    }

    // Only the attached activity can detach. When an activity is attached, clearPresenting leaves
    // the presenting fields as they are, so this reset is what frees the manager for the next
    // show.
    protected static void detachPresentingActivity(bfgInterstitialActivity presentingActivity) {
        if (presentingActivity != sSharedInstance.mPresentingActivity) {
            return;
        }
        sSharedInstance.mPresentingActivity =  null;
        sSharedInstance.mPresentingPlacement = null;
        sSharedInstance.mPresentingScenario = null;
        sSharedInstance.mPresentingListener = null;
        bfgManager.resumeApp();
        bfgGameReporting.sharedInstance().setSuppressPlacement(false);
    }
    //endregion

    //region Helpers
    private static void flattenJSON(JSONObject json, String language) {
        // Replaces each field whose value is an object containing the given language key with that
        // key's value, then recurses into objects held in arrays. Example with language "fr":
        // {"title":{"en":"Hi","fr":"Salut"}} becomes {"title":"Salut"}. Objects that lack the
        // language key, and objects nested directly inside objects, are left as they are.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                JSONObject localizedObject = json.get(key) instanceof JSONObject ? (JSONObject) json.get(key) : null;
                if (localizedObject != null && localizedObject.has(language) && localizedObject.get(language) != null) {
                    // Only existing keys are overwritten, so no key is added or removed while the
                    // keys iterator is in use.
                    json.put(key, localizedObject.get(language));
                }
            } catch (JSONException e) {
                // A failure on one key is logged, and the loop moves on to the next key.
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }

        // The second pass runs after replacement, so an array that was itself the chosen language
        // value still has its items flattened.
        keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                JSONArray array = json.get(key) instanceof JSONArray ? (JSONArray) json.get(key) : null;
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.get(i) instanceof JSONObject ? (JSONObject) array.get(i) : null;
                        if (item != null) {
                            flattenJSON(item, language);
                        }
                    }
                }
            } catch (JSONException e) {
                bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
            }
        }
    }

    // Called by the notification center when the game token refreshes; ends any pending or visible
    // show so it does not continue with the old token.
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null) {
            bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
        }
        // Does nothing when no show is active.
        clearPresenting();
        notifyDismissed(null);
    }

    // deferOnSuppression controls whether a placement refused because placements are suppressed is
    // handed to bfgPlacementsInternal for later.
    private void showPlacement(final String placementKey, final boolean deferOnSuppression, final PlacementListener listener) {
        // A connectivity value of 0 means no connection; the listener is told at once and no state
        // is set.
        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            bfgLog.e(TAG, "Attempted to show placement while offline. Ignoring " + placementKey);
            if (listener != null) {
                listener.onError(placementKey, new Exception("No connection"));
            }
            return;
        }
        // A second request while one show is pending or visible is refused, and the current show
        // is left untouched.
        if (mPresentingPlacement != null) {
            bfgLog.e(TAG, "Attempted to show " + placementKey + " while " + mPresentingPlacement + " is showing");
            if (listener != null) {
                listener.onError(placementKey, new Exception("Already showing " + mPresentingPlacement));
            }
            return;
        }

        mPresentingPlacement = placementKey;
        mPresentingListener = listener;

        // Captures the current generation; any clear that happens before the callbacks arrive
        // raises mPresentingId and makes these callbacks stale.
        final int showingId = mPresentingId;
        synchronized (mInterstitialManagerLock) {
            // The timer thread fires after SHOW_TIMEOUT_MS if the scenario and images are not
            // ready yet, and clears the show, which raises the generation so late callbacks are
            // dropped.
            mShowExpirationTimer = new Timer();
            mShowExpirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (mInterstitialManagerLock) {
                        mShowExpirationTimer = null;
                        clearPresenting();
                        // 5000 / 1000 = 5, so the message reads "Interstitial timed out after 5s".
                        long timeOutSeconds = SHOW_TIMEOUT_MS / 1000;
                        Exception e = new Exception(String.format(Locale.US, "Interstitial timed out after %ss", timeOutSeconds));
                        if (mPresentingListener != null) {
                            mPresentingListener.onError(placementKey, e);
                        }
                    }
                }
            }, SHOW_TIMEOUT_MS);

            // The fetch starts while this thread holds the lock. The callbacks take the same lock,
            // and Java monitors are reentrant, so a callback that runs on this thread still
            // proceeds.
            cachePlacement(placementKey, new InternalCacheListener() {
                @Override
                public boolean onScenarioFetched() {
                    synchronized (mInterstitialManagerLock) {
                        if (!isShowingInSync(showingId, placementKey, listener)) {
                            return false;
                        }
                        // Suppression is checked when the scenario arrives, not when the show is
                        // requested, so a placement can be refused after the network round trip.
                        if (bfgPlacementsInternal.placementsAreSuppressed()) {
                            bfgLog.debug(TAG, "Placements suppressed, not showing " + placementKey);
                            if (deferOnSuppression) {
                                // The deferred placement is handed over together with this manager
                                // as its provider.
                                bfgPlacementsInternal.deferPlacement(placementKey, bfgInterstitialManager.sSharedInstance);
                            }
                            if (mPresentingListener != null) {
                                mPresentingListener.onError(placementKey, new Exception("Placements suppressed"));
                            }
                            clearPresenting();
                            return false;
                        }
                        // Opens the activity as soon as the scenario is known, so it can appear
                        // while images are still loading; a null timer means this show's timer was
                        // already cancelled.
                        if (mShowExpirationTimer != null) {
                            bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
                        }
                        return true;
                    }
                }

                @Override
                public void onCompletion(bfgInterstitialScenarioParam scenario) {
                    synchronized (mInterstitialManagerLock) {
                        // The sync check comes first: a stale completion must not stop the timer of
                        // a newer show (clearing this show already stopped its own).
                        if (!isShowingInSync(showingId, placementKey, listener)) {
                            return;
                        }

                        if (mShowExpirationTimer != null) {
                            mShowExpirationTimer.cancel();
                            mShowExpirationTimer = null;
                        }

                        // Kept so that an activity attaching later can still present the scenario.
                        mPresentingScenario = scenario;
                        if (mPresentingActivity != null) {
                            mPresentingActivity.presentWithScenario(scenario);
                        }

                        if (mPresentingListener != null) {
                            // onShown receives the scenario id as the channel source id.
                            mPresentingListener.onShown(mPresentingPlacement, scenario.id);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    synchronized (mInterstitialManagerLock) {
                        if (!isShowingInSync(showingId, placementKey, listener)) {
                            return;
                        }

                        clearPresenting();
                        if (listener != null) {
                            listener.onError(placementKey, e);
                        }
                    }
                }
            });
        }
    }

    // Returns false, and sends that listener a "Placement cancelled" error, when the captured id
    // no longer matches. Example: id 0 is captured, a timeout clears the show and raises the
    // counter to 1, and a late onCompletion then gets the cancel error.
    private boolean isShowingInSync(int showingId, final String placementKey, final PlacementListener listener) {
        synchronized (mInterstitialManagerLock) {
            if (showingId != mPresentingId) {
                if (listener != null) {
                    listener.onError(placementKey, new Exception("Placement cancelled"));
                }
                return false;
            }
            return true;
        }
    }

    // Raises the generation and stops the timer only when a show is active. With an activity
    // attached it asks that activity to end and leaves the fields for detachPresentingActivity;
    // otherwise it resets the fields itself.
    private void clearPresenting() {
        synchronized (mInterstitialManagerLock) {
            if (mPresentingPlacement == null) {
                return;
            }
            mPresentingId++;
            if (mShowExpirationTimer != null) {
                mShowExpirationTimer.cancel();
                mShowExpirationTimer = null;
            }
            if (mPresentingActivity != null) {
                mPresentingActivity.endPresentation();
            } else {
                mPresentingPlacement = null;
                mPresentingScenario = null;
                mPresentingListener = null;
            }
        }
    }
    //endregion

    //region Placement Caching
    private void cachePlacement(final String placementKey, final InternalCacheListener listener) {
        // Waits first for a token and then for Rave readiness, because the scenario URL needs both
        // values.
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(final String token) {
                bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
                    @Override
                    public void onComplete(String raveId) {
                        // Placements outside the active list fail with a synthetic 404, as if the
                        // server had no scenario for them.
                        if (bfgActivePlacements.shouldLoadPlacement(placementKey)) {
                            loadPlacementFromServer(placementKey, listener, raveId, token);
                        } else {
                            skipPlacement(listener);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                raiseErrorEvent(listener, e);
            }
        });
    }

    private void loadPlacementFromServer(final String placementKey,
                                         final InternalCacheListener listener,
                                         String raveId,
                                         String token) {
        // The lock covers only building and queuing the request; the response is handled later
        // under the same lock.
        synchronized (mInterstitialManagerLock) {
            final String serviceUrl = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
            // Example: placement "main_menu" produces
            // "<service>?user=<raveId>:raveid&gametoken=<token>&placement=main_menu&timezone=Europe/Paris".
            String urlBuilder = String.format(Locale.US, "%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s", serviceUrl, raveId, token, placementKey, TimeZone.getDefault().getID());

            final MockableJsonObjectRequest scenarioRequest = new MockableJsonObjectRequest(Request.Method.GET, urlBuilder, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    synchronized (mInterstitialManagerLock) {
                        if (response == null) {
                            bfgLog.debug(TAG, "Scenario response was null or invalid. Placement [" + placementKey + "] not shown");
                            return;
                        }

                        // Flatten all objects with a language field
                        String language;
                        try {
                            // The language field is required; without it the JSONException is
                            // reported to the listener and logged as an interstitialError.
                            language = response.getString("language");
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onError(e);
                            }
                            logErrorWithException(placementKey, e);
                            return;
                        }

                        // Flattened in place before Gson parsing, so localized fields reach
                        // bfgInterstitialScenarioParam as plain values.
                        flattenJSON(response, language);
                        Gson gson = new Gson();
                        bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);
                        // jsonIsValid is the scenario's own validation; a failure is reported to
                        // the listener and logged as an interstitialError.
                        if (!scenario.jsonIsValid()) {
                            Exception e = new Exception("Scenario failed to conform to requirements");
                            if (listener != null) {
                                listener.onError(e);
                            }
                            logErrorWithException(placementKey, e);
                            return;
                        } else if (repushShouldBeIgnored(scenario)) {
                            if (listener != null) {
                                listener.onError(new Exception("Ignoring Reprompt for Push Notifications interstitial because notifications are already enabled"));
                            }
                            return;
                        }

                        // With a null listener the assets are always downloaded; otherwise the
                        // listener decides, and showPlacement returns false when the show is stale
                        // or suppressed.
                        if (listener == null || listener.onScenarioFetched()) {
                            downloadAllGraphicAssets(scenario, listener, placementKey);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError volleyError) {
                    // Network errors, timeouts and non-2xx statuses all arrive here as a
                    // VolleyError.
                    raiseErrorEvent(listener, volleyError);
                }
            }) {
                // Adds the same Basic Authorization header as the transition request.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String creds = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    params.put("Authorization", auth);
                    return params;
                }
            };
            // One attempt with a 5-second timeout, matching the show timer.
            scenarioRequest.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, 0));
            // Scenarios are always fetched fresh; only images go through the disk cache.
            scenarioRequest.setShouldCache(false);
            mRequestQueue.add(scenarioRequest);
        }
    }

    private void raiseErrorEvent(InternalCacheListener listener, Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    private void skipPlacement(InternalCacheListener listener) {
        // A 404 response with no body and no headers, so callers see a VolleyError whose
        // networkResponse.statusCode is 404.
        raiseErrorEvent(listener, new VolleyError(new NetworkResponse(HttpURLConnection.HTTP_NOT_FOUND, null, false, 0, null)));
    }

    // True only when some transition type equals "REPUSH", ignoring case, and push notifications
    // are enabled. The transitions list and each transition's type must be non-null, or the loop
    // throws.
    private boolean repushShouldBeIgnored(bfgInterstitialScenarioParam scenario) {
        boolean shouldIgnore = false;
        for (bfgInterstitialTransitionParam transition : scenario.transitions) {
            if (transition.type.equalsIgnoreCase("REPUSH")) {
                shouldIgnore = true;
                break;
            }
        }

        return shouldIgnore && bfgPushManager.areNotificationsEnabled();
    }

    // Starts one ImageRequest for each asset not yet held by the scenario and calls onCompletion
    // when the last one succeeds. The first failure cancels the rest and reports onError once.
    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placementKey) {
        List<String> imageUrls = scenario.allAssets();
        // The map is shared by every image callback under the lock, and its size is the number of
        // downloads still pending.
        final Map<String, ImageRequest> loadRequests = new HashMap<>();
        for (final String url : imageUrls) {
            if (scenario.getImage(url) == null) {
                // Passing 0 for maximum width and height decodes the image at full size, using the
                // ARGB_8888 bitmap config.
                final ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        synchronized (mInterstitialManagerLock) {
                            scenario.cacheImage(url, response);
                            // Example: with three assets, each success removes one entry, and the
                            // third success empties the map and triggers onCompletion.
                            loadRequests.remove(url);
                            if (loadRequests.size() == 0) {
                                if (listener != null) {
                                    listener.onCompletion(scenario);
                                }
                            }
                        }
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (mInterstitialManagerLock) {
                            // An empty map means an earlier error already cancelled and cleared
                            // everything, so later failures are ignored and onError fires only
                            // once.
                            if (loadRequests.size() == 0) {
                                return;
                            }
                            loadRequests.remove(url);
                            for (Map.Entry<String, ImageRequest> loadRequest : loadRequests.entrySet()) {
                                loadRequest.getValue().cancel();
                            }
                            loadRequests.clear();
                            if (listener != null) {
                                listener.onError(error);
                            }
                            logErrorWithException(placementKey, error);
                        }
                    }
                }) {
                    @Override
                    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                        // Add a default Cache-Control max-age when the response has none.
                        if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
                            response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
                        }
                        // The superclass builds the cache entry from the response headers, so the
                        // added max-age lets the disk cache reuse the image for three days.
                        return super.parseNetworkResponse(response);
                    }
                };
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, 0));
                // Keyed by URL, so a URL listed twice produces a single queued request.
                loadRequests.put(url, imageRequest);
            }
        }
        // Requests are queued only after the map is complete, so an early success cannot find an
        // empty map and complete before all the requests are registered.
        for (ImageRequest request : loadRequests.values()) {
            mRequestQueue.add(request);
        }
    }

    // A null exception logs an empty message; otherwise the exception's message is logged, or its
    // toString when the message is null.
    private static void logErrorWithException(String placementKey, Exception e) {
        if (e == null) {
            logErrorWithMessage(placementKey, "");
            return;
        }
        logErrorWithMessage(placementKey, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    // Writes to the error log and sends an "interstitialError" generic error carrying the
    // placement, the message and the 5-second timeout.
    private static void logErrorWithMessage(String placementKey, String message) {
        bfgLog.e(TAG, String.format(Locale.US, "Error for %s: %s", placementKey, message));
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("channelSource", "BFinterstitials");
        params.put("placementName", placementKey);
        params.put("message", message == null ? "" : message);
        params.put("timeOutSeconds", SHOW_TIMEOUT_MS / 1000);
        bfgReporting.sharedInstance().logGenericError("interstitialError", params);
    }
    //endregion

    //region Tracking Handlers
    private void handleTracking(bfgInterstitialTrackingParams trackingParams) {
        // A null tracking object records and reports nothing.
        if (trackingParams == null) {
            return;
        }

        // Any non-zero clicked value counts as a click; it is remembered and reported to the
        // presenting listener with its channel source id.
        if (trackingParams.clicked != 0) {
            mLastClickedParam = trackingParams;
            if (mPresentingListener != null) {
                mPresentingListener.onClicked(mPresentingPlacement, trackingParams.channelSourceId);
            }
        }
        // All tracking, whether clicked or not, is sent to reporting.
        bfgReporting.sharedInstance().logTracking(trackingParams);
    }

    @Override
    public void failedToDeliverPayload(bfgInterstitialActivity activity) {
        // Only logs the failure; the presentation goes on.
        bfgLog.e(TAG, "Payload deliver failed for " + mPresentingPlacement);
    }

    @Override
    public void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload) {
        NSNotificationCenter nsNotificationCenter = NSNotificationCenter.defaultCenter();
        if (nsNotificationCenter != null && payload != null) {
            // The payload is posted as the notification object under
            // BFG_NOTIFICATION_PLACEMENT_PAYLOAD, with a delay of 0.
            nsNotificationCenter.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0L);
        }
    }

    @Override
    public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        // onDismissed is sent before clearPresenting, while the listener and placement key are
        // still set.
        if (bfgInterstitialManager.sSharedInstance.mPresentingListener != null) {
            bfgInterstitialManager.sSharedInstance.mPresentingListener.onDismissed(bfgInterstitialManager.sSharedInstance.mPresentingPlacement, trackingParams != null ? trackingParams.channelSourceId : null);
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            // Referral URLs open through navigateToURL; an empty URL is only logged, and the
            // presentation still ends.
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            // Internal URLs open in the in-app browser through showWebBrowser.
            bfgManager.sharedInstance().showWebBrowser(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            // The deep link opens through an ACTION_VIEW intent started from the interstitial
            // activity; when no app handles it, the failure is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
            }
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String destination = uri.toString();
            if (UDIDManager.googleAid() != null) {
                destination = uri.buildUpon().appendQueryParameter("google_aid", UDIDManager.googleAid()).toString();
            } else if (bfgUtils.getUniqueIdentifier() != null) {
                destination = uri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
            } else {
                bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
            }
            bfgManager.sharedInstance().navigateToURL(destination);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            bfgManager.sharedInstance().navigateToURL(url);
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(url)) {
            // Appends raveID, BFGUDID, sessionID and androidId, plus one advertising id (the
            // Google id when non-empty, otherwise the Amazon id), then opens the result in the
            // in-app browser without notifying a dismissal.
            String raveID = bfgRave.sharedInstance().currentRaveId();
            String bfgUDID = UDIDManager.bfgUDID();
            String sessionID = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
            String androidId = bfgUtils.getUniqueIdentifier();
            String googleId = UDIDManager.googleAid();
            String amazonId = UDIDManager.amazonAid();
            String advertisingIdName = bfgTextUtils.isEmpty(googleId) ? "amazonAdvertisingId" : "googleAdvertisingId";
            String advertisingId = bfgTextUtils.isEmpty(googleId) ? amazonId : googleId;
            Uri uri = Uri.parse(url);
            uri = uri.buildUpon().appendQueryParameter("raveID", raveID).
                    appendQueryParameter("BFGUDID", bfgUDID).
                    appendQueryParameter("sessionID", sessionID).
                    appendQueryParameter("androidId", androidId).
                    appendQueryParameter(advertisingIdName, advertisingId).
                    build();
            bfgManager.sharedInstance().showWebBrowser(uri.toString());
        } else {
            bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
        }
        clearPresenting();
    }

    @Override
    public void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        if (!bfgTextUtils.isEmpty(productId)) {
            // canStartPurchase gates beginPurchase; a refused product is only logged.
            if (bfgPurchase.sharedInstance().canStartPurchase(productId)) {
                bfgPurchase.sharedInstance().beginPurchase(productId);
            } else {
                bfgLog.e(TAG, "Unable to start purchase for " + productId);
            }
        } else {
            bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");
        }
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
    }

    @Override
    public void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
        // The presentation ends before the settings screen opens.
        clearPresenting();
        notifyDismissed(trackingParams != null ? trackingParams.channelSourceId : null);
        Intent intent = new Intent();

        // Settings are launched from the game's activity when one is available, and from the
        // interstitial activity otherwise.
        Activity parentActivity = bfgManager.getParentViewController();
        if (parentActivity == null) {
            bfgLog.w(TAG, "Unable to get parent activity - launching settings from interstitial activity");
            parentActivity = activity;
        }
        String packageName = parentActivity.getPackageName();

        // From Lollipop on, the per-app notification settings open, with the package given under
        // both the platform extra and the app_package/app_uid extras. Older versions open the app
        // details screen through a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            intent.putExtra("app_package", packageName);
            // The uid comes from the interstitial activity's application info, which belongs to
            // the same app.
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + packageName));
        }

        parentActivity.startActivity(intent);
    }

    @Override
    public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams trackingParams) {
        handleTracking(trackingParams);
    }

    @Override
    public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
        // The transition post runs in the IntentService, off the calling thread, with the
        // transition id carried as the intent's data Uri.
        Intent intent = new Intent(activity, TransitionDispatchService.class);
        intent.setData(Uri.parse(transition.id));
        IntentUtils.startService(activity, intent);
    }
    //endregion

    //region PlacementProvider Conformation
    @Override
    public boolean isPresenting() {
        // True from a show request until the presenting fields are reset.
        return mPresentingPlacement != null;
    }

    @Override
    public void logPlacement(final String placementKey) {
        // In debug mode the placement goes to the debug UI and is not shown.
        if (bfgPlacementsInternal.getDebugMode()) {
            bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementKey);
        } else {
            if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
            } else {
                // Placements logged here are deferred when placements are suppressed, and they
                // carry no listener.
                bfgInterstitialManager.sSharedInstance.showPlacement(placementKey, true, null);
            }
        }
    }

    private void notifyDismissed(String channelSourceId) {
        // Uses whichever listener is current, so nothing is sent once the fields have been reset.
        if (mPresentingListener != null) {
            mPresentingListener.onDismissed(mPresentingPlacement, channelSourceId);
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when a non-empty game service id is available.
        return !bfgTextUtils.isEmpty(bfgGameTokenManager.getGameServiceId());
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume(Activity parentActivity) {

    }
    //endregion

    public interface PlacementListener {
        /**
         * onShown fires once the scenario and its images are ready, onClicked on tracked clicks,
         * and onDismissed when an action ends the show. onError covers offline, busy, suppressed,
         * timed-out, cancelled and failed loads.
         */
        void onShown(String placement, String channelSourceId);
        void onDismissed(String placement, String channelSourceId);
        void onClicked(String placement, String channelSourceId);
        void onError(String placement, Exception e);
    }

    public interface CacheListener {
        /**
         * Results of cachePlacement; channelSource is the id of the cached scenario.
         */
        void onCompletion(String placement, String channelSource);
        void onError(String placement, Exception e);
    }

    private interface InternalCacheListener {
        /**
         * onScenarioFetched runs after a valid scenario parses and returns whether to download its
         * images; onCompletion runs after every image is cached, and onError on any failure.
         */
        void onCompletion(bfgInterstitialScenarioParam scenario);
        boolean onScenarioFetched();
        void onError(Exception e);
    }
}
