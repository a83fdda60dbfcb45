/*
 * Persists GDPR consent state in the private "gdpr" SharedPreferences file and answers queries
 * about it. Answered policies are boolean flags under "gdpr_id_" plus the policy id, the last
 * shown policy id and a consent-required flag sit under their own keys, and accepted and declined
 * control names are JSON array strings under two keys that markPolicyControls keeps mutually
 * exclusive. Static flags filled once by loadSettings decide whether the module is enabled and
 * whether sample policies are in use, which suppresses event reporting through gdprReporting.
 * Preference reads and writes resolve the application context through bfgManager and log, then
 * return an empty or false value, when it is null.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprPolicyHelper {
    private static final String TAG = bfgGdprPolicyHelper.class.getSimpleName();
    /**
     * Joined with a policy id, e.g. "gdpr_id_" + "terms" gives "gdpr_id_terms"; both accepting and
     * declining set this key to true, so it records that the policy was answered, not which way.
     */
    private static final String COMPLETED_KEY_PREFIX = "gdpr_id_";
    private static final String LAST_SHOWN_KEY = "gdpr_last_shown_policy";
    private static final String CONSENT_REQUIRED_KEY = "gdpr_consent_required";

    /**
     * Set by the first isConsentRequired call of a first-launch session so only that call takes
     * the first-launch path; it is held only in memory, so a new process starts with false again.
     */
    private static boolean sHasGivenFirstLaunchConsent;
    private static boolean sSettingsLoaded;
    /**
     * Starts true, so queries made before loadSettings treat the module as enabled.
     */
    private static boolean sModuleIsEnabled = true;
    private static boolean sUseSamplePolicies;
    /**
     * Copied from sUseSamplePolicies by loadSettings and checked before each report; until
     * loadSettings runs it is false, so events are reported.
     */
    private static boolean sUsingSamplePolicies;

    /**
     * The guard flag is set before the config is read, so the config is read once per process and
     * later calls return at once.
     */
    static void loadSettings() {
        if (sSettingsLoaded) {
            return;
        }

        sSettingsLoaded = true;
        sModuleIsEnabled = isGdprEnabled();
        sUseSamplePolicies = Config.Companion.getInstance().getGdprConfig().getUseSamplePolicies();
        sUsingSamplePolicies = sUseSamplePolicies;
    }

    /**
     * Returns true unconditionally, so loadSettings always leaves the module enabled.
     */
    private static boolean isGdprEnabled() {
        boolean isGdprEnabled = true;
        bfgLog.debug(TAG, "Is Gdpr Enabled? " + isGdprEnabled);
        return isGdprEnabled;
    }

    static boolean moduleIsEnabled() { return sModuleIsEnabled; }

    static boolean moduleIsDisabled() { return !sModuleIsEnabled; }

    static boolean useSamplePolicies() { return sUseSamplePolicies; };

    /**
     * Each path builds a new list, so callers such as markPolicyControls can edit it without
     * touching stored state; with the module disabled the stored list is ignored and the single
     * default advertising control is reported as accepted.
     */
    public static ArrayList<String> getAcceptedPolicyControls() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load accepted policy controls - context is null");
            return new ArrayList<>();
        } else {
            return sModuleIsEnabled
                    ? loadPolicyControlsFromPrefs("gdpr_accepted_policy_controls")
                    : defaultThirdPartyAdvertisingPolicies();
        }
    }

    /**
     * A disabled module reports nothing as declined.
     */
    public static ArrayList<String> getDeclinedPolicyControls() {
        return sModuleIsEnabled
                ? loadPolicyControlsFromPrefs("gdpr_declined_policy_controls")
                : new ArrayList<String>();
    }

    public static boolean didAcceptPolicyControl(String key) {
        return getAcceptedPolicyControls().contains(key);
    }

    public static boolean didDeclinePolicyControl(String key) {
        return getDeclinedPolicyControls().contains(key);
    }

    /**
     * A null policy id is rejected by bfgAssert before anything is stored.
     */
    static void markPolicyAsAccepted(String policyId, ArrayList<String> declaredPolicyControls) {
        if (bfgAssert.nullParameter(policyId, "policyId")) {
            return;
        }
        markPolicyAsAccepted(policyId, declaredPolicyControls, true);
    }

    /**
     * Writes the completion flag, then merges the controls into the accepted list, and reports
     * "accepted" only when isRegularLogicFlow is true and sample policies are not in use.
     */
    static void markPolicyAsAccepted(String policyId, ArrayList<String> declaredPolicyControls, boolean isRegularLogicFlow) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        // apply writes to disk asynchronously, but later reads of the same preferences in this
        // process already see the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
        editor.apply();
        // Null or empty control lists are skipped here, as in the declined overload.
        if (null != declaredPolicyControls && !declaredPolicyControls.isEmpty()) {
            markPolicyControls(declaredPolicyControls, true);
        }

        if (isRegularLogicFlow) {
            if ( bfgGdprPolicyHelper.sUsingSamplePolicies == false ) {
                gdprReporting.getInstance().reportEvent(policyId, "accepted");
            } else {
                bfgLog.debug(TAG, "Not reporting policy acceptance - using sample policies");
            }
        }
    }

    static void markPolicyAsDeclined(String policyId, ArrayList<String> declinedPolicyControls) {
        markPolicyAsDeclined(policyId, declinedPolicyControls, true);
    }

    /**
     * Same storage steps as the accept path, but the controls move into the declined list and the
     * reported event is "declined".
     */
    static void markPolicyAsDeclined(String policyId, ArrayList<String> declinedPolicyControls, boolean isRegularLogicFlow) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
        editor.apply();
        if (null != declinedPolicyControls && !declinedPolicyControls.isEmpty()) {
            markPolicyControls(declinedPolicyControls, false);
        }
        if (isRegularLogicFlow && bfgGdprPolicyHelper.sUsingSamplePolicies == false) {
            gdprReporting.getInstance().reportEvent(policyId, "declined");
        } else {
            bfgLog.debug(TAG, "Not reporting policy rejection - using sample policies");
        }
    }

    /**
     * Moves each control into the target list and out of the opposite one, then rewrites both
     * keys. Example: accepted ["A"], declined ["B"], marking ["B","C"] as accepted gives accepted
     * ["A","B","C"] and declined []. A control repeated in the input is added once because of the
     * contains check.
     */
    static void markPolicyControls(ArrayList<String> policyControls, boolean value) {
        final ArrayList<String> targetArray;
        final ArrayList<String> oppositeArray;
        final String targetKey;
        final String oppositeKey;

        if (value) {
            targetKey = "gdpr_accepted_policy_controls";
            oppositeKey = "gdpr_declined_policy_controls";
            targetArray = getAcceptedPolicyControls();
            oppositeArray = getDeclinedPolicyControls();
        } else {
            targetKey = "gdpr_declined_policy_controls";
            oppositeKey = "gdpr_accepted_policy_controls";
            targetArray = getDeclinedPolicyControls();
            oppositeArray = getAcceptedPolicyControls();
        }

        for (int i = 0; i < policyControls.size(); i++) {
            String control = policyControls.get(i);
            oppositeArray.remove(control);
            if (!targetArray.contains(control)) {
                targetArray.add(control);
            }
        }

        savePolicyControlsToPrefs(targetArray, targetKey);
        savePolicyControlsToPrefs(oppositeArray, oppositeKey);
    }

    /**
     * Serialises the list as a JSON array string, e.g. ["A","B"] is stored as the text ["A","B"]
     * under the given key.
     */
    private static void savePolicyControlsToPrefs(ArrayList<String> arrayList, String key) {
        JSONArray jsonArray = new JSONArray();
        for (String str : arrayList) {
            jsonArray.put(str.toString());
        }

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy controls - context is null");
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        editor.putString(key, jsonArray.toString());
        editor.apply();
    }

    /**
     * A missing key falls back to "[]" and yields an empty list; text that cannot be parsed as a
     * JSON array is logged and also yields an empty list.
     */
    private static ArrayList<String> loadPolicyControlsFromPrefs(String key) {
        ArrayList<String> arrayList = new ArrayList<>();

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load policy controls - context is null");
            return arrayList;
        }
        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);

        String jsonStr = prefs.getString(key, "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                arrayList.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to parse serialized policy controls");
        }
        return arrayList;
    }

    /**
     * Storing the id as last shown lets hasAnUncompletedPolicy later detect a policy that was
     * shown but never answered; "shown" is reported unless sample policies are in use.
     */
    static void markPolicyAsShown(String policyId) {
        Context context = getApplicationContext();
        if (null == context) {
            bfgLog.w(TAG, "Unable to save policy show - context is null");
            return;
        }

        SharedPreferences.Editor prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        prefs.putString(LAST_SHOWN_KEY, policyId);
        prefs.apply();
        if ( bfgGdprPolicyHelper.sUsingSamplePolicies == false ) {
            gdprReporting.getInstance().reportEvent(policyId, "shown");
        } else {
            bfgLog.debug(TAG, "Not reporting policy shown - using sample policies");
        }

    }

    /**
     * Returns the application context rather than the base context itself, and null while
     * bfgManager has no base context.
     */
    static Context getApplicationContext() {
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            return context.getApplicationContext();
        } else {
            return null;
        }
    }

    static String getLastShownPolicyId() {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to get last shown policy ID - context is null");
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        String currentPolicyId = prefs.getString(LAST_SHOWN_KEY, null);
        return currentPolicyId;
    }

    /**
     * True only when a policy was shown and its completion flag is unset; e.g. last shown "p1"
     * with no "gdpr_id_p1" gives true. A null context makes the last shown id null, so the answer
     * is false.
     */
    static boolean hasAnUncompletedPolicy() {
        String currentPolicyId = getLastShownPolicyId();
        if (null == currentPolicyId) {
            return false;
        } else {
            return !hasCompletedPolicy(currentPolicyId);
        }
    }

    /**
     * The first call in a first-launch session with the module enabled stores true and returns
     * true; every other call reads the stored flag, defaulting to false, so it stays true until
     * setConsentRequired(false) or clearGdprConsents.
     */
    static boolean isConsentRequired() {
        if (bfgAppUtils.isFirstLaunchSession() && !sHasGivenFirstLaunchConsent && moduleIsEnabled()) {
            sHasGivenFirstLaunchConsent = true;
            setConsentRequired(true);
            return true;
        } else {
            Context context = getApplicationContext();
            if (null == context) {
                bfgLog.w(TAG, "Unable to check if consent is required - context is null");
                return false;
            }

            SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
            boolean consentRequired = prefs.getBoolean(CONSENT_REQUIRED_KEY, false);
            return consentRequired;
        }
    }

    static void setConsentRequired(boolean consentRequired) {
        Context context = getApplicationContext();
        if (null == context) {
            bfgLog.w(TAG, "Unable to set consent required - context is null");
            return;
        }

        SharedPreferences.Editor prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(CONSENT_REQUIRED_KEY, consentRequired);
        prefs.apply();
    }

    /**
     * Removes every key in the "gdpr" file, including completion flags, control lists, the last
     * shown id and the consent-required flag; the static flags are untouched, so the first-launch
     * path does not run again in this process.
     */
    static void clearGdprConsents() {
        Context context = getApplicationContext();
        if (null == context) {
            bfgLog.w(TAG, "Unable to clear GDPR consents - context is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.apply();

    }

    /**
     * Completion flags and the last shown id go in one edit; controls are then merged through
     * markPolicyControls rather than replacing stored lists, and a control present in both vectors
     * ends up declined because the declined vector is applied second. Nothing is reported.
     */
    static void setGdprConsents(Vector<String> completedPolicyIDs, Vector<String> policyControlAccepted, Vector<String> policyControlDeclined, String lastCompletedPolicyID) {
        Context context = getApplicationContext();
        if (null == context) {
            bfgLog.w(TAG, "Unable to set GDPR consents - context is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (null != completedPolicyIDs) {
            for (String policyID : completedPolicyIDs) {
                edit.putBoolean(COMPLETED_KEY_PREFIX + policyID, true);
            }
        }
        if (null != lastCompletedPolicyID) {
            edit.putString(LAST_SHOWN_KEY, lastCompletedPolicyID);
        }
        edit.apply();

        markControlsVector(policyControlAccepted, true);
        markControlsVector(policyControlDeclined, false);
    }

    /**
     * Null or empty vectors are skipped; others are copied into an ArrayList because
     * markPolicyControls takes that type.
     */
    private static void markControlsVector(Vector<String> controlsVector, boolean wasAccepted) {
        if ((null == controlsVector) || (controlsVector.isEmpty())) {
            return;
        }

        ArrayList<String> controlsArray = new ArrayList<>(controlsVector);
        markPolicyControls(controlsArray, wasAccepted);
    }

    /**
     * A null context counts as not completed.
     */
    private static boolean hasCompletedPolicy(String policyId) {
        Context context = getApplicationContext();
        if (null == context) {
            bfgLog.w(TAG, "Unable to check policy consent - context is null");
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        boolean isCompleted = prefs.getBoolean(COMPLETED_KEY_PREFIX + policyId, false);

        return isCompleted;
    }

    /**
     * Keeps the configured order; an empty input gives an empty vector.
     */
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> configuredPolicies) {
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> uncompletedPolicies = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig configuredPolicy : configuredPolicies) {
            if (!hasCompletedPolicy(configuredPolicy.id)) {
                uncompletedPolicies.add(configuredPolicy);
            }
        }
        return uncompletedPolicies;
    }

    /**
     * Stops at the first optional policy; an empty list gives false.
     */
    static boolean hasOptionalPolicies(ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policies) {
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : policies) {
            if (policy.config.optional) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call, so edits by one caller never reach another.
     */
    static ArrayList<String> defaultThirdPartyAdvertisingPolicies() {
        ArrayList<String> simpleList = new ArrayList<>();
        simpleList.add("THIRDPARTYTARGETEDADVERTISING");
        return simpleList;
    }
}
