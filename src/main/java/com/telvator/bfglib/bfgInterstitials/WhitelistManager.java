/*
 * Keeps a list of active ad placements fresh from a web service on a single-thread timer.
 * initialize builds the scheduler, the Volley queue and an in-flight counter, then subscribes to
 * game-token, pause and resume notifications. The token and resume handlers start a fixed-rate job
 * whose first run waits until five minutes after the last stored update, and pause cancels it.
 * Each run, when a cached game token exists, sends a GET to a URL built from settings with the
 * token filled in. It parses the JSON string array into lowercase names, stores them through
 * WhiteList and posts an update notification.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single enum constant is the shared instance. Its fields stay null until initialize runs, so
 * the notification handlers and timer only work after that call.
 */
public enum WhitelistManager {
    INSTANCE;

    public static final String BFG_NOTIFICATION_WHITELIST_UPDATED = "whiteListUpdatedNotification";

    private static final String TAG = WhitelistManager.class.getSimpleName();

    private static final long MS_PER_MINUTE = 60000; // for constant periodic updates

    private static final long WHITE_LIST_UPDATE_INTERVAL_MINUTES = 5; // how often to call the ads white list

    private static final int NETWORK_TIMEOUT_MS = 30000;
    /**
     * With a 30 second timeout and no retries, a failed fetch is not repeated; the next timer tick
     * tries again.
     */
    private static final int NETWORK_RETRY_CNT = 0;

    private static final String SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL = "bfg_active_placements_service_url";
    private static final String DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL = "https://api.placements.example/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements";

    private ScheduledExecutorService mScheduler;
    private ScheduledFuture<?> mScheduledJob = null;

    private RequestQueue mVolleyRequestQueue;
    /**
     * Counts requests queued but not yet answered; queueNetworkRequestIfIdle holds it at 0 or 1.
     */
    private AtomicInteger mNetworkRequestCount;

    public static void initialize() {
        INSTANCE.mScheduler = Executors.newScheduledThreadPool(1);
        INSTANCE.mVolleyRequestQueue = Volley.newRequestQueue(bfgManager.getBaseContext());
        INSTANCE.mNetworkRequestCount = new AtomicInteger(0);

        // update Whitelist game token changes too
        NSNotificationCenter.defaultCenter().addObserver(INSTANCE, "gameTokenAvailable", "BFGGAMETOKENMANAGER_TOKEN_AVAILABLE_NOTIFICATION", null);
        // The string arguments name the public handler methods below, so renaming those methods
        // breaks these subscriptions.
        NSNotificationCenter.defaultCenter().addObserver(INSTANCE, "onPause", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(INSTANCE, "onResume", "bfg_app_resume", null);

        // We don't wait for a notification, in case one has already happened
        if (bfgGameTokenManager.getCachedToken() != null) {
            // The handler ignores its argument, so passing null is enough to start the timer for a
            // token cached before subscription.
            INSTANCE.gameTokenAvailable(null);
        }
    }

    private // private constructor with enum
    WhitelistManager() { }

    private void scheduleNextBackgroundUpdate(long firstUpdateDelay, long nextUpdateDelay) {
        // Cancelling first keeps token and resume events from stacking several periodic jobs;
        // cancel(false) lets a fetch already running finish.
        cancelBackgroundTimer();
        // The first delay is already in milliseconds while the period is in minutes, so 5 becomes
        // 300000 ms.
        mScheduledJob = mScheduler.scheduleAtFixedRate(periodicWhiteListUpdate, firstUpdateDelay, nextUpdateDelay * MS_PER_MINUTE, TimeUnit.MILLISECONDS);
    }

    private void cancelBackgroundTimer() {
        if (mScheduledJob != null) {
            mScheduledJob.cancel(false);
        }
    }

    // Return the ms delay before we should go get a whitelist update from the server
    private long delayBeforeNextUpdate() {
        // Example: last update at time T, now T plus 2 minutes, so the delay is 180000 ms; once
        // five minutes have passed the result clamps to 0 and the fetch runs at once.
        long expiresAt = WhiteList.getWhiteListUpdatedDtm() + (WHITE_LIST_UPDATE_INTERVAL_MINUTES * MS_PER_MINUTE);
        long time_now = new Date().getTime();

        long delay_ms = expiresAt - time_now;
        return delay_ms < 0? 0: delay_ms;
    }

    private final Runnable periodicWhiteListUpdate = new Runnable() {
        public void run() {
            updateWhiteListFromServer();
        }
    };

    private void updateWhiteListFromServer() {
        // activePlacementsUrl substitutes the token into the URL, so the request is only built
        // when one is cached; otherwise this tick is skipped and the next one retries.
        if (bfgGameTokenManager.getCachedToken() != null) {
            StringRequest getWhiteListServiceRequest = new MockableStringRequest(Request.Method.GET, activePlacementsUrl(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Both the success and error callbacks decrement once, matching the
                            // single increment that let the request through.
                            reportNetworkRequestComplete();
                            // processWhiteListJson can return null on bad or empty input, and that
                            // null is passed on unchanged.
                            WhiteList.setWhiteList(processWhiteListJson(response));
                            sendWhiteListUpdatedNotification();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            reportNetworkRequestComplete();
                            if (error != null) {
                                bfgLog.d(TAG, String.format("Error when attempting to receive white list from server. Status=%d, Error='%s'",
                                        error.networkResponse != null? error.networkResponse.statusCode: 0, error.getMessage()));
                            } else {
                                bfgLog.d(TAG, "Unidentified error when attempting to receive white list from server");
                            }
                        }
                    }
            )
            {
                @Override
                public Map getHeaders() throws AuthFailureError {
                    Map headers = new HashMap();
                    String basicAuth = "CLIENT_ID" + ":" + "CLIENT_SECRET";
                    // Sends HTTP Basic auth: the two strings joined by a colon, Base64 encoded
                    // with NO_WRAP so no newline ends up in the header.
                    headers.put("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
                    return headers;
                }
            };

            getWhiteListServiceRequest.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT_MS, NETWORK_RETRY_CNT, 0.0f));
            // Turning off Volley's response cache makes each tick fetch from the server.
            getWhiteListServiceRequest.setShouldCache(false);
            queueNetworkRequestIfIdle(getWhiteListServiceRequest);
        } else {
            bfgLog.d(TAG, "No game token available when attempting to receive white list from server. Will try again soon.");
        }
    }

    private String activePlacementsUrl() {
        String urlFormat;

        // NOTE: Must be sure to include the {GAME_TOKEN} token to be safe. Otherwise would need way to test for indefinite white list
        String gametoken = bfgGameTokenManager.getCachedToken();

        urlFormat = bfgSettings.getString(SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL, DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL);
        // A settings override replaces the default URL; if it lacks the {GAME_TOKEN} placeholder,
        // it is used as is.
        return urlFormat.replace("{GAME_TOKEN}", gametoken);
    }

    /**
     * Returns null for null input, a JSON null or malformed JSON. Otherwise it returns the names
     * lowercased with null entries dropped, e.g. ["Banner", null, "Video"] gives ["banner",
     * "video"] and [] gives an empty list.
     */
    List<String> processWhiteListJson(String jsonWhiteList) {
        if (jsonWhiteList != null) {
            try {
                Type arrayType = new TypeToken<List<String>>(){}.getType();
                List<String> whiteList = new Gson().fromJson(jsonWhiteList, arrayType);
                if (whiteList != null) {
                    List<String> processedWhiteList = new ArrayList<>();
                    for (String adPlacement: whiteList) {
                        if (adPlacement != null) {
                            processedWhiteList.add(adPlacement.toLowerCase());
                        } else {
                            bfgLog.w(TAG, String.format("Null entry found in white list JSON: %s", jsonWhiteList));
                        }
                    }
                    return processedWhiteList;
                } else {
                    bfgLog.w(TAG, "No list definition provided (not even an empty [] list)");
                    return null;
                }
            } catch (JsonSyntaxException e) {
                bfgLog.d(TAG, String.format("JSON syntax exception on '%s'", jsonWhiteList));
                return null;
            }
        } else {
            bfgLog.debug(TAG, "Null white list received from server");
            return null;
        }
    }

    private void queueNetworkRequestIfIdle(StringRequest request) {
        // Only the call that moves the counter from 0 to 1 queues its request; a second caller
        // sees 2, undoes its increment and drops its request.
        if (mNetworkRequestCount.incrementAndGet() == 1) {
            mVolleyRequestQueue.add(request);
        } else {
            mNetworkRequestCount.decrementAndGet();
            bfgLog.debug(TAG, "Ignoring network request when one is already in flight");
        }
    }

    private void reportNetworkRequestComplete() {
        mNetworkRequestCount.decrementAndGet();
    }

    private void sendWhiteListUpdatedNotification() {
        NSNotification notification = NSNotification.notificationWithName(BFG_NOTIFICATION_WHITELIST_UPDATED, null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    // Responders to game token and pause/resume

    public void gameTokenAvailable(NSNotification notification) {
        String token = bfgGameTokenManager.getCachedToken();
        long delay = delayBeforeNextUpdate();
        // Reschedules on every token notification, so a changed token keeps the timing based on
        // the last stored update.
        scheduleNextBackgroundUpdate(delay, WHITE_LIST_UPDATE_INTERVAL_MINUTES);
    }

    public void onPause(NSNotification notification) {
        // Only the timer stops; a request already queued still completes and updates the list.
        cancelBackgroundTimer();
    }

    public void onResume(NSNotification notification) {
        long delay = delayBeforeNextUpdate();
        scheduleNextBackgroundUpdate(delay, WHITE_LIST_UPDATE_INTERVAL_MINUTES);
    }
}
