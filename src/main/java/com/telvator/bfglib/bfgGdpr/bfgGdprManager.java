/*
 * Runs a consent-policy flow through a singleton that initialize builds once; getInstance waits on
 * a gateway that opens only when initialize finishes. A consent check fetches a JSON array of
 * policies from a consent service, or from a bundled raw resource, and passes it to onSuccess or
 * onFailed. Policies not yet completed are then shown in a dialog-host activity, or the flow
 * finishes. Session-start, shown, accepted, declined and completed notifications drive the state,
 * which is kept in a phase field, two static flags and persisted settings. Registered listeners
 * get willShowPolicies and onPoliciesCompleted. Most failure paths auto-opt in before completing.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the completion callback for its own policy fetch. Both onSuccess and onFailed clear
 * mInFlight, so a later consent check can start a new fetch.
 */
public class bfgGdprManager implements bfgOnCompleteListener<JSONArray> {
    private static final String TAG = bfgGdprManager.class.getSimpleName();

    /**
     * Stored as the request tag. The error listener decrements it and resends on each status 500,
     * so a fetch is sent at most four times.
     */
    public static final int RETRIES_FOR_500_STATUS = 3;

    private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";

    /**
     * After showProgress launches the host, a timer calls handleError once this many milliseconds
     * pass, unless showGdprDialogs or closeDialog cancels the timer first.
     */
    private static final int PROGRESS_TIMEOUT_MS = 10000;
    /**
     * Used for the language or country path segment when the locale is missing or gives an empty
     * value.
     */
    private static final String UNKNOWN_LOCALE_VALUE = "unknown";

    // retry policy
    private static final int POLICY_FETCH_TIMEOUT_MS = 2000;
    /**
     * With zero retries, Volley makes a single attempt with a 2000 ms timeout. Resending after
     * status 500 is done by hand through the request tag instead.
     */
    private static final int POLICY_FETCH_RETRY_COUNT = 0;
    private static final int POLICY_FETCH_MULTIPLIER = 1;

    private static final String GDPR_OVERRIDE_SETTINGS_PATH_KEY = "gdpr_path";

    /**
     * Name and type passed to getIdentifier to find the bundled policy file that is used when
     * sample policies are turned on.
     */
    private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";
    private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";

    // These are special-case policy ids for indicating a non-specific policy
    public static final String MANUAL_THIRD_PARTY_TRACKING_POLICY_ID = "00000000-0000-0000-0000-000000000000";

    // Phases of GDPR (bfgGdprManager)
    private static final int COMPLETED = 0;
    /**
     * FETCHING is set when a fetch starts. closeDialog and onDialogHostDestroyed act only in
     * FETCHING or DISPLAYING.
     */
    private static final int FETCHING = 1;
    private static final int DISPLAYING = 2;

    // Error codes
    private static final int ERROR_CODE_UNKNOWN = 100;
    private static final int ERROR_CODE_SERVICE = 101;
    private static final int ERROR_CODE_NO_INTERNET = 102;
    private static final int ERROR_CODE_TIMEOUT = 103;
    private static final int ERROR_CODE_INVALID_JSON = 104;
    private static final int ERROR_CODE_INVALID_JSON_OBJECT = 105;
    private static final int ERROR_CODE_FAILED_REQUIREMENTS = 106;

    /**
     * logError has no dedicated description for this code, so it is reported as unknown.
     */
    private static final int ERROR_CODE_NO_PHASE_2 = 200;

    private static final String BFG_GDPR_ERROR_EVENT_KEY = "policyError";

    /**
     * These go in the first element of the array passed to onFailed. The second element holds one
     * of the error codes, and onFailed reads exactly indexes 0 and 1.
     */
    private static final int NETWORK_ERROR = 1;
    private static final int SERVICE_ERROR = 2;

    private static final boolean DEBUG_MODE = false;

    /**
     * Set by initialize and replaced by each consent check that starts a fetch. It supplies error
     * strings and starts the dialog-host activity.
     */
    private Context mContext;

    /**
     * True from startDialogHost until closeDialog or onDialogHostDestroyed. It stops the host from
     * being launched twice and routes new policies to the running host by notification.
     */
    private boolean mIsShowing;

    /**
     * Rebuilt from every non-null fetch response.
     */
    private bfgGdprConfig mDialogConfigs;

    private static bfgGdprManager sInstance;

    /**
     * Set when checkIfConsentRequired starts a fetch. It is cleared by onSuccess, onFailed, or
     * sendRequest when offline. While it is set, a further check may only show progress.
     */
    private boolean mInFlight;

    /**
     * Held around membership changes and around every iteration of the listener queue, so the
     * contains-then-add in addPolicyListener cannot insert duplicates.
     */
    private static final Object POLICY_LISTENER_LOCK = new Object();
    private static ConcurrentLinkedQueue<bfgPolicyListener> sPolicyListeners = new ConcurrentLinkedQueue<>();

    /**
     * The request currently being sent. The error listener resends this same object on status 500,
     * and both response paths null it when the fetch ends.
     */
    private bfgGdprRequest mOutstandingConfigFetchRequest;
    /**
     * Set when initialize has already started a fetch, so the first session-start notification
     * does not fetch again. It also lets addPolicyListener notify listeners before any activity
     * has resumed.
     */
    private boolean mSkipColdStartFetch = false;

    /**
     * sWillShowOrShowingPolicies is true from the will-show notice until completion.
     * sPoliciesCompleted becomes true once a flow ends. addPolicyListener compares the two to
     * decide which event a new listener gets.
     */
    private static boolean sWillShowOrShowingPolicies = false;
    private static boolean sPoliciesCompleted = false;
    /**
     * Holds listeners removed by removePolicyListener, keyed by toString. notifyOnRegister is set
     * when a show or completion happens while a listener is absent, so re-adding it replays the
     * events.
     */
    private static final ArrayList<ListenerPair> sUnregisteredPolicyListeners = new ArrayList<>();

    /**
     * Equality compares only id, so indexOf and contains find an entry whatever its
     * notifyOnRegister value.
     */
    private static class ListenerPair {
        public ListenerPair(String id, boolean notifyOnRegister) {
            this.id = id;
            this.notifyOnRegister = notifyOnRegister;
        }
        public String id;
        public boolean notifyOnRegister;

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof ListenerPair) {
                ListenerPair that = (((ListenerPair) o));
                return this.id.equals(that.id);
            }
            return false;
        }
    }

    /**
     * Resets both static flags, so each new instance starts with no flow shown and none completed.
     */
    private bfgGdprManager() {
        sWillShowOrShowingPolicies = false;
        sPoliciesCompleted = false;
        mShouldIgnoreNextSessionStart = true;
    }

    /**
     * getInstance calls waitUntilOpen, and initialize calls open only as its last step. Callers on
     * other threads therefore never get a half-built instance.
     */
    private static Gateway sGateway = new Gateway (TAG);

    /**
     * Waits on the gateway, then throws NullPointerException with a message if no instance exists.
     */
    public static bfgGdprManager getInstance() {
        sGateway.waitUntilOpen();
        Objects.requireNonNull(sInstance, "Attempt to use singleton that has not been initialized");
        return sInstance;
    }

    /**
     * Requires both that the module is enabled and that the persisted consent-required flag is
     * set.
     */
    public boolean isConsentRequired() {
        return bfgGdprPolicyHelper.moduleIsEnabled() && bfgGdprPolicyHelper.isConsentRequired();
    }

    /**
     * A second call is ignored. Settings are loaded before the upgrade check, because that check
     * reads the fetched flag. Observers are registered before any fetch, so the dialog's
     * notifications are received. The gateway opens last.
     */
    public static void initialize(Context context) {
        bfgLog.debug (TAG, "STARTUP: initialize called");

        if (sInstance != null) {
            bfgLog.w(TAG, "STARTUP: Duplicate initialize skipped - non-null instance");
            return;
        }

        sInstance = new bfgGdprManager();
        bfgGdprPolicyHelper.loadSettings();

        loadOverrides();
        // Runs before anything in this process fetches, so the "never fetched" flag still reflects
        // earlier runs.
        sInstance.oneTimePolicyCheckForUpgrade();

        sInstance.mContext = context;
        sInstance.setCurrentPhase(COMPLETED);

        // The second argument names the public method of this instance to call, so the on_* method
        // names below must keep matching these strings.
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_shown",
                "gdpr_policy_shown", null);
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_accepted", "gdpr_policy_accepted", null);
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_declined", "gdpr_policy_declined", null);
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policies_completed", "gdpr_policies_completed", null);
        NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_warm_or_cold_start", "bfg_session_start", null);

        // Example: consent required and module enabled gives will-show true and completed false,
        // so the fetch starts now and the next session start is skipped.
        sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
        sPoliciesCompleted = bfgGdprPolicyHelper.moduleIsDisabled();

        // Fetch policies
        if (sWillShowOrShowingPolicies && !sPoliciesCompleted) {
            sInstance.mSkipColdStartFetch = true;
            sInstance.checkIfConsentRequired(context);
        }
        bfgLog.debug(TAG, "initialize completed");
        sGateway.open();
    }

    /**
     * Marks the policy only when its id differs from the last one recorded, so showing the same
     * policy again does not re-mark it.
     */
    public void on_policy_shown(NSNotification notification) {
        String policyId = (String) notification.getObject();
        String lastPolicy = bfgGdprPolicyHelper.getLastShownPolicyId();
        if (lastPolicy == null || !lastPolicy.equals(policyId)) {
            bfgGdprPolicyHelper.markPolicyAsShown(policyId);
        }
    }

    /**
     * Expects a Bundle with policy_id and an optional controls list. A null id is logged and
     * ignored, and wrong value types are caught. A null controls list is still passed on.
     */
    public void on_policy_accepted(NSNotification notification) {
        try {
            Bundle data = (Bundle) notification.getObject();
            String policyId = data.getString("policy_id");
            if (policyId == null) {
                bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
                return;
            }
            ArrayList<String> acceptedControlIds = (ArrayList<String>) data.getSerializable("controls");
            bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyId);
            bfgGdprPolicyHelper.markPolicyAsAccepted(policyId, acceptedControlIds);
        } catch (ClassCastException ex) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
        }
    }

    /**
     * Unlike accept, decline also rejects a null controls list, because the declined controls are
     * what get recorded.
     */
    public void on_policy_declined(NSNotification notification) {
        try {
            Bundle data = (Bundle) notification.getObject();
            String policyId = data.getString("policy_id");
            ArrayList<String> declinedControlIds = (ArrayList<String>) data.getSerializable("controls");
            if (policyId == null || declinedControlIds == null) {
                bfgLog.e(TAG, "Unexpected null - aborting policy decline");
                logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
                return;
            }
            bfgLog.debug(TAG, "on_policy_declined called for policy " + policyId);
            bfgGdprPolicyHelper.markPolicyAsDeclined(policyId, declinedControlIds);
        } catch (ClassCastException ex) {
            bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
            logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
        }
    }

    /**
     * Completion reported by the dialog flow, so it runs the non-error completion path.
     */
    public void on_policies_completed(NSNotification notification) {
        onPoliciesCompleted(false);
    }

    private boolean mShouldIgnoreNextSessionStart;

    /**
     * Skips exactly one notification after initialize started a fetch. Otherwise it re-checks only
     * when the phase is COMPLETED and activities are resumed, so a check never overlaps a running
     * fetch or display.
     */
    public void on_warm_or_cold_start(NSNotification notification) {
        // Note: This is not merely responsible for warm starts but also after cold start
        if (mSkipColdStartFetch) {
            bfgLog.debug(TAG, "Not fetching on cold-start notification - first fetch initiated during initialization");
            mSkipColdStartFetch = false;
        } else if (isComplete() && bfgManager.activitiesStateResumed()) {
            checkIfConsentRequired(mContext);
        }
    }

    /**
     * Steps run in order. A disabled module completes at once. No connectivity goes to
     * handleError, which auto-opts in when consent is required and completes with error. An
     * in-flight fetch is not duplicated. Otherwise listeners are told about a show or a completion
     * before the fetch, which may still find policies for a later session.
     */
    private void checkIfConsentRequired(final Context context) {

        if (bfgGdprPolicyHelper.moduleIsDisabled()) {
            bfgLog.debug(TAG, "Policies have been disabled in settings");
            notifyAndComplete(false);
            return;
        }

        if (bfgConnectivity.connectivityForInternetConnection() == 0) {
            handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
            return;
        }
        if (mInFlight) {
            bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
            // Brings up the host so the player sees progress while the existing fetch finishes.
            if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing){
                showProgress();
            }
            return;
        }
        mInFlight = true;
        mContext = context;
        if (bfgGdprPolicyHelper.isConsentRequired()){
            bfgLog.debug(TAG, "Will show policies - consent required");
            // Listeners removed before a new show cycle are forgotten, so only those removed
            // during this cycle are replayed.
            synchronized(sUnregisteredPolicyListeners) {
                sUnregisteredPolicyListeners.clear();
            }
            onWillShowPolicies();
        } else {
            bfgLog.debug(TAG, "Won't show policies - consent not required");
            notifyAndComplete(false);
        }

        if (bfgGdprPolicyHelper.moduleIsEnabled()) {
            fetchGdprConfig(context, this);
        } else {
            setCurrentPhase(COMPLETED);
        }
    }

    /**
     * Returns the will-show flag, which stays true from the will-show notice until completion, not
     * only while a dialog is visible.
     */
    public boolean isShowing() {
        return sWillShowOrShowingPolicies;
    }
    /**
     * Records the single control under the manual third-party policy id, as accepted or declined.
     */
    public void setPolicyAccepted(String id, boolean isAccepted) {
        if (bfgAssert.nullParameter(id, "policyControlId")) return;
        ArrayList<String> ids = new ArrayList(1);
        ids.add(id);
        if (isAccepted) {
            bfgGdprPolicyHelper.markPolicyAsAccepted(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, ids);
        } else {
            bfgGdprPolicyHelper.markPolicyAsDeclined(MANUAL_THIRD_PARTY_TRACKING_POLICY_ID, ids);
        }
    }

    /**
     * Adds a listener only once. When the manager is open, a listener matched by toString as
     * previously removed gets replayed events only if its notifyOnRegister is set; its entry is
     * then dropped. A new listener gets the current state only when the flags differ. Will-show
     * true with completed false raises willShowPolicies. Will-show false with completed true
     * raises onPoliciesCompleted. Both false raises nothing. These calls run on the caller's
     * thread.
     */
    public static void addPolicyListener(bfgPolicyListener listener) {
        if (listener == null) {
            bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
            return;
        }
        synchronized (POLICY_LISTENER_LOCK) {
            if (!sPolicyListeners.contains(listener)) {
                sPolicyListeners.add(listener);
                if (sGateway.isOpen()) {
                    boolean wasUnregistered;
                    synchronized (sUnregisteredPolicyListeners) {
                        // Identity is by toString, so a new object whose toString matches a
                        // removed listener is treated as that listener.
                        ListenerPair pair = new ListenerPair(listener.toString(), false);
                        int pos = sUnregisteredPolicyListeners.indexOf(pair);
                        if (pos != -1) {
                            wasUnregistered = true;
                            if (sUnregisteredPolicyListeners.get(pos).notifyOnRegister) {
                                if (sInstance != null && (
                                        bfgManager.activitiesStateResumed()
                                                || sInstance.mSkipColdStartFetch)) {
                                    sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                                } else {
                                    bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
                                }
                            }
                            sUnregisteredPolicyListeners.remove(pos);
                        } else {
                            wasUnregistered = false;
                        }
                    }
                    if (!wasUnregistered) {
                        if (sInstance != null && sWillShowOrShowingPolicies != sPoliciesCompleted) {
                            if (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch){
                                sInstance.raisePolicyEvent(listener, sWillShowOrShowingPolicies, sPoliciesCompleted);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the listener and remembers its toString id, so re-adding it can catch up on events
     * it missed.
     */
    public static void removePolicyListener(bfgPolicyListener listener) {
        if (listener != null) {
            synchronized (POLICY_LISTENER_LOCK) {
                sPolicyListeners.remove(listener);
            }
            synchronized(sUnregisteredPolicyListeners) {
                ListenerPair pair = new ListenerPair(listener.toString(), false);
                if (!sUnregisteredPolicyListeners.contains(pair)) {
                    sUnregisteredPolicyListeners.add(pair);
                }
            }
        } else {
            bfgLog.w(TAG, "Attempt to remove null policy listener");
        }
    }

    /**
     * Acts only while fetching or displaying. It cancels the progress timeout, persists the finish
     * flag and posts gdpr_finish_dialog for the host.
     */
    private void closeDialog() {
        if (isDisplaying() || isFetching()) {
            bfgLog.debug(TAG, "closing dialog");
            if (mShowProgressExpirationTimer != null) {
                mShowProgressExpirationTimer.cancel();
            }
            bfgSettings.set("gdpr_finish_dialog", true);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_finish_dialog", null), 0);
            mIsShowing = false;
        } else {
            bfgLog.debug(TAG, "not closing dialog - not showing");
        }
    }

    /**
     * When no host is up yet, it persists consent-required, shows progress and tells each listener
     * willShowPolicies on the UI thread. The flag and the replay marks are set in every case.
     */
    private void onWillShowPolicies() {
        bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);
        if (!mIsShowing) {
            bfgGdprPolicyHelper.setConsentRequired(true);
            showProgress();

            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (POLICY_LISTENER_LOCK) {
                        for (bfgPolicyListener listener : sPolicyListeners) {
                            raisePolicyEvent(listener, true, false);
                        }
                    }
                }
            });
        }

        sWillShowOrShowingPolicies = true;

        synchronized(sUnregisteredPolicyListeners) {
            for (ListenerPair listener : sUnregisteredPolicyListeners) {
                listener.notifyOnRegister = true;
            }
        }
    }

    /**
     * Sets completed before closing the dialog and captures wasShowing before clearing it. Removed
     * listeners are marked for replay only when a show cycle actually ended. The persisted
     * consent-required flag is cleared.
     */
    private void onPoliciesCompleted(boolean errorOccurred) {
        bfgLog.debug(TAG, "onPoliciesCompleted called" + (errorOccurred ? " - caused by error" : ""));
        sPoliciesCompleted = true;
        closeDialog();
        boolean wasShowing = sWillShowOrShowingPolicies;
        sWillShowOrShowingPolicies = false;
        setCurrentPhase(COMPLETED);
        bfgGdprPolicyHelper.setConsentRequired(false);

        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(POLICY_LISTENER_LOCK) {
                    for (bfgPolicyListener listener : sPolicyListeners) {
                        raisePolicyEvent(listener, false, true);
                    }
                }
            }
        });
        if (wasShowing) {
            synchronized(sUnregisteredPolicyListeners) {
                for (ListenerPair listener : sUnregisteredPolicyListeners) {
                    listener.notifyOnRegister = true;
                }
            }
        }
    }

    /**
     * Tells each listener onPoliciesCompleted on the UI thread without changing any state.
     */
    void raiseOnPoliciesCompleted() {
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(POLICY_LISTENER_LOCK) {
                    for (bfgPolicyListener listener : sPolicyListeners) {
                        raisePolicyEvent(listener, false, true);
                    }
                }
            }
        });

    }

    /**
     * When both flags are set, willShowPolicies fires before onPoliciesCompleted. An exception
     * from the listener is logged, so one failing listener does not stop the loop over the others.
     */
    private void raisePolicyEvent(bfgPolicyListener listener, boolean fire_willShowPolicies, boolean fire_onPoliciesCompleted){
        if (listener != null) {
            try {
                if (fire_willShowPolicies){
                    listener.willShowPolicies();
                }
                if (fire_onPoliciesCompleted){
                    listener.onPoliciesCompleted();
                }
            } catch (Exception e) {
                bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompletedevent", e);
            }
        }
    }

    /**
     * During a show cycle the policies go to the dialogs. Otherwise the phase ends, and the
     * persisted consent-required flag makes a later check show them.
     */
    private void onPoliciesDownloaded(){
        if (sWillShowOrShowingPolicies) {
            showGdprDialogs(mOutstandingPolicies);
        } else {
            setCurrentPhase(COMPLETED);
            bfgLog.debug(TAG, "New policies found - will show next play session");
        }
        bfgGdprPolicyHelper.setConsentRequired(true);
    }

    /**
     * setValuesFromJson returning 1 takes the valid path. A return of 3 is reported as failed
     * requirements, naming a duplicate policy id when there is one. Any other value is reported as
     * unexpected elements.
     */
    @Override
    public void onSuccess(JSONArray json) {
        mInFlight = false;

        if (json != null) {
            mDialogConfigs = new bfgGdprConfig();
            String errorMessage = "";
            int configError = mDialogConfigs.setValuesFromJson(json);
            if (configError == 1) {
                // Keeps only the policies the helper does not yet consider completed.
                mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(mDialogConfigs.getPolicyConfigs());
                // On the first successful fetch, it auto-opts in when the payload is empty or has
                // no optional policies. It then sets the fetched flag, so this runs once per
                // install.
                if (!havePoliciesEverBeenFetched()) {
                    // First fetch for this player - auto-opt in when there is nothing optional to choose
                    if (json.length() == 0 || !bfgGdprPolicyHelper.hasOptionalPolicies(mDialogConfigs.getPolicyConfigs())) {
                        autoOptInToPolicies();
                    }
                    setPoliciesHaveBeenFetchedSuccessfully();
                }
                if (!mOutstandingPolicies.isEmpty()) {
                    onPoliciesDownloaded();
                } else {
                    // Nothing outstanding means the flow is done. Listeners are told only if a
                    // show cycle was running.
                    sPoliciesCompleted = true;
                    closeDialog();
                    setCurrentPhase(COMPLETED);
                    if (sWillShowOrShowingPolicies) {
                        sPoliciesCompleted = true;
                        // Completed fetch - no outstanding policies, notify listeners
                        notifyAndComplete(false);
                    }
                }
            } else {
                // Builds the [type, code] pair that onFailed reads.
                JSONArray args = new JSONArray();
                args.put(SERVICE_ERROR);
                if (configError == 3) {
                    args.put(ERROR_CODE_FAILED_REQUIREMENTS);
                    errorMessage = "Server error - Policies failed requirements";
                    String policyId = mDialogConfigs.getDuplicatePolicyId(true);
                    if (!bfgTextUtils.isEmpty(policyId)) {
                        errorMessage = "Server error - Multiple copies of " + policyId + " in payload";
                    }
                } else {
                    args.put(ERROR_CODE_INVALID_JSON_OBJECT);
                    errorMessage = "Server error - JSON array payload contained unexpected elements";
                }
                onFailed(errorMessage, args);
            }
        } else {
            JSONArray args = new JSONArray();
            args.put(SERVICE_ERROR);
            args.put(ERROR_CODE_INVALID_JSON_OBJECT);
            onFailed("Server error - Empty server response", args);
        }
    }

    /**
     * Sets the fetched flag even on failure, so the first-fetch auto opt-in in onSuccess and the
     * upgrade check in initialize are skipped afterward.
     */
    @Override
    public void onFailed(String errorMessage, JSONArray arguments) {
        mInFlight = false;
        if (!havePoliciesEverBeenFetched()) {
            setPoliciesHaveBeenFetchedSuccessfully();
        }
        try {
            // A missing index throws JSONException, which the catch below handles by opting in and
            // completing with error.
            int errorType = arguments.getInt(0);
            int errorCode = arguments.getInt(1);
            logError(errorCode, errorMessage);
            // Example: [1, 103] with consent required goes to handleError. Without consent
            // required, only the phase ends, and listeners are not told.
            if (errorType == NETWORK_ERROR && errorCode == ERROR_CODE_TIMEOUT) {
                bfgLog.e(TAG, "Unable to fetch policies - network error / request timeout");
                if (bfgGdprPolicyHelper.isConsentRequired()) {
                    handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                } else {
                    setCurrentPhase(COMPLETED);
                }
            } else {
                if (errorType == SERVICE_ERROR) {
                    bfgLog.e(TAG, "Unable to fetch policies - service error");
                } else {
                    bfgLog.e(TAG, "Unable to fetch policies - network error");
                }

                // Any other failure auto-opts in. Listeners then hear completion only if consent
                // is required.
                autoOptInToPolicies();
                if (isConsentRequired()) {
                    notifyAndComplete(true);
                } else {
                    bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
                    setCurrentPhase(COMPLETED);
                }
            }
        } catch (JSONException ex) {
            bfgLog.e(TAG, "Unable to parse status code - service error");
            logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");
            autoOptInToPolicies();
            notifyAndComplete(true);
        }
    }

    /**
     * Runs the completion path and leaves the phase COMPLETED.
     */
    private void notifyAndComplete(boolean errorOccurred) {
        onPoliciesCompleted(errorOccurred);
        setCurrentPhase(COMPLETED);
    }

    /**
     * Sets FETCHING, then either loads sample policies or builds the URL from the locale. The
     * default locale is used first, then the resource configuration. Empty parts become "unknown".
     * Example: en_US gives languages/en/countries/US, and a bare "fr" gives
     * languages/fr/countries/unknown.
     */
    private void fetchGdprConfig(final Context context, final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        setCurrentPhase(FETCHING);

        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            loadSamplePolicies(context, onCompleteListener);
            return;
        }
        String language = UNKNOWN_LOCALE_VALUE, country = UNKNOWN_LOCALE_VALUE;
        Locale locale = Locale.getDefault();
        if (locale == null) {
            locale = context.getResources().getConfiguration().locale;
        }
        if (locale != null) {
            country = locale.getCountry();
            if (bfgTextUtils.isEmpty(country)) {
                country = UNKNOWN_LOCALE_VALUE;
            }
            language = locale.getLanguage();
            if (bfgTextUtils.isEmpty(language)) {
                language = UNKNOWN_LOCALE_VALUE;
            }
        }

        // The remaining placeholders are left for replaceURLKeywords, which is given the
        // server-domain setting key and a default domain.
        String urlString = "VAR_SERVER/consent-service/mobile/v2/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";

        // Build replacements.
        urlString = urlString.replace("VAR_REGION", country);
        urlString = urlString.replace("VAR_LANGUAGE", language);
        urlString = urlString.replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));

        urlString = bfgUtils.replaceURLKeywords("gdpr_serverdomain", "https://consent.example", urlString, null);

        // The success path clears the outstanding request and delivers the array to the listener
        // on the UI thread.
        bfgGdprRequest jsonObjectRequest = new bfgGdprRequest(urlString,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray json) {
                        mOutstandingConfigFetchRequest = null;
                        bfgUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCompleteListener.onSuccess(json);
                            }
                        });
                    }
                }, new GdprConfigFetchErrorListener(onCompleteListener));

        // The tag holds the remaining status-500 resends, starting at 3.
        jsonObjectRequest.setTag(RETRIES_FOR_500_STATUS);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                POLICY_FETCH_TIMEOUT_MS,
                POLICY_FETCH_RETRY_COUNT,
                POLICY_FETCH_MULTIPLIER));
        // Kept so the error listener can resend this same request object.
        mOutstandingConfigFetchRequest = jsonObjectRequest;
        sendRequest(jsonObjectRequest);
    }

    /**
     * When offline, it clears mInFlight. During a show cycle it ends the flow through handleError
     * and watches connectivity, so the check re-runs once a network returns. Otherwise it just
     * ends the phase.
     */
    private void sendRequest(final bfgGdprRequest request) {
        bfgVolley volley = bfgVolley.getInstance();
        if (bfgConnectivity.connectivityForInternetConnection() != 0) {
            bfgLog.debug(TAG, "Making real network policy request");
            volley.addToRequestQueue(request);
        } else {
            mInFlight = false;
            if (sWillShowOrShowingPolicies) {
                handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
                bfgLog.e(TAG, "Unable to fetch policies - no internet");
                // The observer is removed in notification_network_changed once connectivity
                // returns.
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            } else {
                bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
                setCurrentPhase(COMPLETED);
            }
        }
    }

    /**
     * Ignores changes that still report no connectivity. On the first connected change it stops
     * observing and re-runs the consent check.
     */
    public void notification_network_changed(NSNotification notification) {
        int connectivity = bfgConnectivity.connectivityForInternetConnection();
        if (connectivity != 0) {
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            checkIfConsentRequired(mContext);
        }
    }

    /**
     * Runs on a background thread and calls the listener there, unlike the network path. The
     * buffer is sized by available() and decoded with the platform charset. Any exception,
     * including a missing resource, reports [SERVICE_ERROR, ERROR_CODE_UNKNOWN]. The close in
     * finally swallows its own errors, including one from a null stream.
     */
    private void loadSamplePolicies(final Context context, final bfgOnCompleteListener<JSONArray> onCompleteListener) {
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    Resources res = context.getResources();
                    inputStream = res.openRawResource(res.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME,
                            SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName()));
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    String json = new String(buffer);
                    JSONArray policiesJson = new JSONArray(json);
                    onCompleteListener.onSuccess(policiesJson);
                } catch (Exception ex) {
                    JSONArray args = new JSONArray();
                    args.put(SERVICE_ERROR);
                    args.put(ERROR_CODE_UNKNOWN);
                    onCompleteListener.onFailed("Unable to parse sample policies", args);
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception ex2) { }
                }
            }
        });
    }

    /**
     * Example: four 500 responses in a row. The tag goes 3, 2, 1, 0 across the first three, each
     * followed by a resend. The fourth falls through and fails with [SERVICE_ERROR,
     * ERROR_CODE_SERVICE] and "Server error 500".
     */
    private class GdprConfigFetchErrorListener implements com.android.volley.Response.ErrorListener {

        final bfgOnCompleteListener<JSONArray> mOnCompleteListener;

        GdprConfigFetchErrorListener(bfgOnCompleteListener<JSONArray> completeListener) {
            mOnCompleteListener = completeListener;
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            // A 500 response is re-sent while the retry count kept in the request tag lasts
            bfgGdprRequest outstanding = bfgGdprManager.sInstance.mOutstandingConfigFetchRequest;
            if (outstanding != null && error != null && error.networkResponse != null && error.networkResponse.statusCode == 500) {
                try {
                    // A tag that is not an Integer throws here. The catch swallows it, so the
                    // error is reported instead of resent.
                    int retries = (int) outstanding.getTag();
                    bfgLog.debug(TAG, "Status code " + error.networkResponse.statusCode + " onErrorResponse retries " + retries);
                    if (retries > 0) {
                        retries--;
                        outstanding.setTag(retries);
                        sendRequest(outstanding);
                        return;
                    }
                } catch (Exception e1) {
                }
            }

            bfgGdprManager.sInstance.mOutstandingConfigFetchRequest = null;
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "";
                    JSONArray args = new JSONArray();
                    if (error != null) {
                        message = error.getMessage();
                        // No network response means the request never got an HTTP answer, so it is
                        // classed as a network error, either a timeout or unknown.
                        if (error.networkResponse == null) {
                            args.put(NETWORK_ERROR);

                            if (error instanceof TimeoutError) {
                                args.put(ERROR_CODE_TIMEOUT);
                                if (bfgTextUtils.isEmpty(message)) {
                                    message = "Network error - Timeout";
                                }
                            } else {
                                args.put(ERROR_CODE_UNKNOWN);
                                if (bfgTextUtils.isEmpty(message)) {
                                    message = "Network error - Unknown";
                                }
                            }
                        } else {
                            args.put(SERVICE_ERROR);
                            message = "Server error " + error.networkResponse.statusCode;

                            // A 200 reaching the error listener means the body could not be read
                            // as a JSON array.
                            if (error.networkResponse.statusCode != 200) {
                                args.put(ERROR_CODE_SERVICE);
                            } else {
                                args.put(ERROR_CODE_INVALID_JSON);
                                message += " - response is not a valid JSON array";
                            }
                        }
                        mOnCompleteListener.onFailed(message, args);
                    } else {
                        // A null error is reported as [NETWORK_ERROR, ERROR_CODE_SERVICE].
                        args.put(NETWORK_ERROR);
                        args.put(ERROR_CODE_SERVICE);
                        mOnCompleteListener.onFailed("Unknown error - null error result", args);
                    }
                }
            });
        }
    }

    /**
     * Marks the host as showing, clears the finish flag that closeDialog sets, and launches the
     * host activity. The fade transition is applied only when the context is an Activity.
     */
    private void startDialogHost() {
        mIsShowing = true;
        bfgSettings.set("gdpr_finish_dialog", false);
        Intent intent = new Intent(mContext, bfgGdprDialogHost.class);
        mContext.startActivity(intent);

        if (mContext instanceof Activity) {
            ((Activity)mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Cancels the progress timeout and persists the policies. If the host is already up from
     * showProgress, the policies reach it by notification. Otherwise the host is started in
     * DISPLAYING.
     */
    private void showGdprDialogs(Vector<bfgGdprConfig.bfgGdprPolicyConfig> outstandingPolicies) {
        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }
        bfgSettings.set("gdpr_show_policies", outstandingPolicies);
        if (mIsShowing) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("gdpr_dialog_configs", outstandingPolicies);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_policies", bundle), 0);
        } else {
            setCurrentPhase(DISPLAYING);
            startDialogHost();
        }
    }

    /**
     * The progress timeout. It is replaced by each showProgress and cancelled by showGdprDialogs
     * and closeDialog.
     */
    private Timer mShowProgressExpirationTimer;
    /**
     * The title and message are only logged. The flow closes, auto-opts in only when consent is
     * required, and completes listeners with the error flag.
     */
    private void handleError(String title, String msg) {
        bfgLog.debug(TAG, String.format(Locale.US, "handleError called - [title: %s], [message: %s]", title, msg));
        closeDialog();
        setCurrentPhase(COMPLETED);

        if (bfgGdprPolicyHelper.isConsentRequired()) {
            // Only auto-opt in when consent is required; otherwise the current opt-in state is kept
            autoOptInToPolicies();
        }

        onPoliciesCompleted(true);
    }

    /**
     * Does nothing while the host is showing. Otherwise it starts the host and arms the timeout.
     * The timeout runs handleError on the timer's thread, while listener notices are still posted
     * to the UI thread.
     */
    private void showProgress() {
        if (mIsShowing) {
            bfgLog.debug(TAG, "Not showing progress - already displayed");
            return;
        }
        setCurrentPhase(DISPLAYING);

        if (mShowProgressExpirationTimer != null) {
            mShowProgressExpirationTimer.cancel();
        }

        startDialogHost();

        mShowProgressExpirationTimer = new Timer();
        mShowProgressExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
            }
        }, PROGRESS_TIMEOUT_MS);
    }

    /**
     * Skipped when sample policies are in use, and for no-internet and timeout codes. The message
     * is cut to 255 characters, so a 300-character message keeps its first 255. Each code maps to
     * a description, and unlisted codes become unknown.
     */
    static void logError(int code, String message) {
        if (bfgGdprPolicyHelper.useSamplePolicies()) {
            bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + code);
            return;
        }
        switch (code) {
            case ERROR_CODE_NO_INTERNET:
            case ERROR_CODE_TIMEOUT:
                // Plain network failures are not reported
                bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + code);
                return;
        }
        Hashtable<String, Object> data = new Hashtable<>();

        if (!bfgTextUtils.isEmpty(message)) {
            int len = message.length() < 255 ? message.length() : 255;
            data.put ("actualError", message.substring(0, len));
        } else {
            data.put ("actualError", "");
        }
        data.put("code", code);

        String desc;
        switch (code) {
            case ERROR_CODE_SERVICE:
                desc = "BFGConsentManagerErrorService";
                break;
            case ERROR_CODE_NO_INTERNET:
                desc = "BFGConsentManagerErrorNoInternet";
                break;
            case ERROR_CODE_TIMEOUT:
                desc = "BFGConsentManagerErrorTimeout";
                break;
            case ERROR_CODE_INVALID_JSON:
                desc = "BFGConsentManagerErrorInvalidJSON";
                break;
            case ERROR_CODE_INVALID_JSON_OBJECT:
                desc = "BFGConsentManagerErrorInvalidJSONObject";
                break;
            case ERROR_CODE_FAILED_REQUIREMENTS:
                desc = "BFGConsentManagerErrorFailedPolicyRequirements";
                break;
            case ERROR_CODE_NO_PHASE_2:
            default:
                desc = "BFGConsentManagerErrorUnknown";
        }

        data.put("message", desc);
        // The phase is always reported as "1"
        data.put("phase", "1");

        bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, data);
    }

    private void oneTimePolicyCheckForUpgrade() {
        // A player who has never fetched policies but is not in the first launch session
        // is treated as an upgrade and is auto-opted in.
        if (!havePoliciesEverBeenFetched() && !bfgAppUtils.isFirstLaunchSession()) {
            autoOptInToPolicies();
        }
    }

    /**
     * Opts in only when no control has been declined, so an explicit decline is never overwritten.
     * It marks the default third-party advertising controls as accepted.
     */
    private void autoOptInToPolicies() {
        if (bfgGdprPolicyHelper.getDeclinedPolicyControls().isEmpty()) {
            bfgGdprPolicyHelper.markPolicyControls(bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies(), true);
        }
    }

    /**
     * Persisted flag, shared with setPoliciesHaveBeenFetchedSuccessfully. It is false until any
     * fetch has finished.
     */
    private boolean havePoliciesEverBeenFetched() {
        return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
    }

    private void setPoliciesHaveBeenFetchedSuccessfully() {
        bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
    }

    /**
     * If the host closes without acceptance during fetch or display, consent stays required so the
     * next check shows the policies again. The phase ends and the will-show flag clears, but
     * listeners are not notified. mIsShowing is cleared on every call.
     */
    static void onDialogHostDestroyed(boolean accepted) {
        bfgGdprManager manager = getInstance();
        if ((manager.isFetching() || manager.isDisplaying()) && !accepted) {
            bfgGdprPolicyHelper.setConsentRequired(true);
            manager.setCurrentPhase(COMPLETED);
            sWillShowOrShowingPolicies = false;
        }
        manager.mIsShowing = false;
    }

    /**
     * Holds COMPLETED, FETCHING or DISPLAYING. It is read by closeDialog, on_warm_or_cold_start
     * and onDialogHostDestroyed.
     */
    private int mCurrentPhase;
    private void setCurrentPhase(int phase) { mCurrentPhase = phase; }
    private boolean isFetching() { return mCurrentPhase == FETCHING; }
    private boolean isDisplaying() { return mCurrentPhase == DISPLAYING; }
    private boolean isComplete() { return mCurrentPhase == COMPLETED; }

    /**
     * Set by onSuccess and read by onPoliciesDownloaded when passing policies to the dialogs.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;

    private static void loadOverrides() {}
}
