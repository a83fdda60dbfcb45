/*
 * Parses a server JSON array of GDPR policies into validated policy objects, keeping them in
 * mPolicyConfigs in payload order. Each array element is mapped by Jackson into a
 * bfgGdprPolicyConfig, which checks its own fields and its nested bfgGdprDialogConfig. Parsing
 * stops at the first element that is malformed, fails those checks, or repeats an earlier policy
 * id. The outcome is kept as a validity flag plus a returned result code (OK, INVALID or
 * UNCONFORMING). A duplicate id is also stored for one later read through getDuplicatePolicyId.
 * Policy objects are Serializable so they can be passed between components and restored with their
 * linkified text rebuilt.
 */
package com.telvator.bfglib.bfgGdpr;

import android.text.Spanned;
import android.text.util.Linkify;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class bfgGdprConfig implements JsonValidator {
    private static final String TAG = bfgGdprConfig.class.getSimpleName();

    /**
     * Result codes returned by setValuesFromJson: INVALID means an element could not be read at
     * all; UNCONFORMING means it was read but broke a content rule.
     */
    static final int OK = 1;
    static final int INVALID = 2;
    static final int UNCONFORMING = 3;

    /**
     * Only policies that passed validation are added, in array order. After a failure it keeps the
     * policies accepted before the failing element.
     */
    final ArrayList<bfgGdprPolicyConfig> mPolicyConfigs = new ArrayList<>();
    private boolean mIsValid = false;
    /**
     * Id that caused the last duplicate rejection; stays set until read with reset true or until a
     * later duplicate overwrites it.
     */
    private String mDuplicatePolicyId = null;

    public bfgGdprConfig() {
    }

    public bfgGdprConfig(@NonNull String serverPayload) {
        // Parse errors are not thrown; check isValid afterwards.
        fromJson(serverPayload);
    }

    public bfgGdprConfig(@NonNull JSONArray serverPayloadJSONArray) {
        setValuesFromJson(serverPayloadJSONArray);
    }

    /* package */ boolean isValid() {
        return mIsValid;
    }

    @Override
    public boolean jsonIsValid() {
        return isValid();
    }

    @NonNull
    /* package */ ArrayList<bfgGdprPolicyConfig> getPolicyConfigs() {
        return mPolicyConfigs;
    }

    /* package */ int setValuesFromJson(@NonNull JSONArray serverPayloadJSONArray) {
        int resultCode = OK;
        boolean allPoliciesParsed = true;
        mPolicyConfigs.clear();

        ArrayList<String> policyIDs = new ArrayList<>();

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            for (int i = 0; i < serverPayloadJSONArray.length(); i++) {
                bfgGdprPolicyConfig policyConfig;
                try {
                    JSONObject jo = serverPayloadJSONArray.getJSONObject(i);
                    policyConfig = objectMapper.readValue(!(jo instanceof JSONObject)? jo.toString()
                            : JSONObjectInstrumentation.toString((JSONObject) jo), bfgGdprPolicyConfig.class);
                    // Besides the field checks, the raw JSON must carry an explicit "optional" key
                    // in "config", because Jackson would otherwise default that flag to false. If
                    // jsonIsValid fails first, the "config" lookup is skipped. This matters
                    // because the lookup throws when the key is absent.
                    boolean isConfigOptionalValid = policyConfig.jsonIsValid() && jo.getJSONObject("config").has("optional");
                    if (isConfigOptionalValid) {
                        String policyId = policyConfig.id;

                        /*
                         * No more than one GDPR dialog may include any given policy.
                         */
                        if (!policyIDs.contains(policyId)) {
                            policyIDs.add(policyId);
                            // Converts the HTML policy text into a Spanned with web URLs made
                            // clickable; this field is transient and is rebuilt again on
                            // deserialization.
                            policyConfig.spannedPolicyText = bfgViewUtil.linkifyHtml(policyConfig.policyText, Linkify.WEB_URLS);
                            mPolicyConfigs.add(policyConfig);
                        } else {
                            final String errorString = "Received multiple GDPR policies with the same policy ID. Failed policy requirements.";
                            bfgLog.e(TAG, errorString);
                            allPoliciesParsed = false;

                            resultCode = UNCONFORMING;
                            mDuplicatePolicyId = policyId;
                            break;
                        }
                    } else {
                        bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));
                        allPoliciesParsed = false;

                        // A policy that passed its own checks but lacked the "optional" key still
                        // reports OK. It is mapped to UNCONFORMING so a failure never returns OK.
                        resultCode = policyConfig.getLastParseResultCode() == OK
                                ? UNCONFORMING : policyConfig.getLastParseResultCode();
                        break;
                    }
                } catch (Exception ex) {
                    bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));
                    allPoliciesParsed = false;

                    resultCode = INVALID;
                    break;
                }
            }
        } finally {
            // Set in finally so the flag reflects this call even if an unexpected exception leaves
            // the loop.
            mIsValid = allPoliciesParsed;
        }

        return resultCode;
    }

    private boolean fromJson(@NonNull String serverPayloadJSONString) {
        try {
            JSONArray ja = new JSONArray(serverPayloadJSONString);
            setValuesFromJson(ja);
        } catch (JSONException ex) {
            bfgLog.e(TAG, "Unable to parse GDPR config");
            mIsValid = false;
        }

        return mIsValid;
    }

    @Nullable
    protected String getDuplicatePolicyId(boolean reset) {
        String retValue = mDuplicatePolicyId;
        if (reset)
            mDuplicatePolicyId = null;

        return retValue;
    }

    /**
     * Fields are public so Jackson can fill them by name; unknown JSON keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    /* package */ static class bfgGdprPolicyConfig implements Serializable, JsonValidator {
        public String id;
        public String title;
        public String languageCode;
        public String policyText;
        /**
         * Transient because Spanned is not serializable; readObject rebuilds it from policyText.
         */
        public transient Spanned spannedPolicyText;
        public String instructionText;
        public ArrayList<String> optInText;
        public String acceptButtonText;
        public String declineButtonText;
        public String minimalAgeVerificationText;
        public bfgGdprDialogConfig config;
        public ArrayList<String> controls;
        /**
         * Starts as INVALID until jsonIsValid runs and records OK or UNCONFORMING.
         */
        public transient int parseResultCode = INVALID;

        /**
         * Writes the non-transient fields in a fixed order; readObject must read them back in
         * exactly the same order and with the same types.
         */
        private void writeObject(ObjectOutputStream stream)
                throws IOException {
            stream.writeObject(id);
            stream.writeObject(title);
            stream.writeObject(languageCode);
            stream.writeObject(policyText);
            stream.writeObject(instructionText);
            stream.writeObject(optInText);
            stream.writeObject(acceptButtonText);
            stream.writeObject(declineButtonText);
            stream.writeObject(minimalAgeVerificationText);
            stream.writeObject(config);
            stream.writeObject(controls);
        }

        private void readObject(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
            id = (String) stream.readObject();
            title = (String) stream.readObject();
            languageCode = (String) stream.readObject();
            policyText = (String) stream.readObject();
            instructionText = (String) stream.readObject();
            optInText = (ArrayList<String>) stream.readObject();
            acceptButtonText = (String) stream.readObject();
            declineButtonText = (String) stream.readObject();
            minimalAgeVerificationText = (String) stream.readObject();
            config = (bfgGdprDialogConfig) stream.readObject();
            controls = (ArrayList<String>) stream.readObject();

            spannedPolicyText = bfgViewUtil.linkifyHtml(policyText, Linkify.WEB_URLS);
        }

        @Override
        public boolean jsonIsValid() {
            boolean isValid = !bfgTextUtils.isEmpty(id)
                    && !bfgTextUtils.isEmpty(title)
                    && !bfgTextUtils.isEmpty(policyText)
                    && !bfgTextUtils.isEmpty(acceptButtonText)
                    && !bfgTextUtils.isEmpty(instructionText)
                    && optInText != null
                    && controls != null
                    && config != null
                    && config.jsonIsValid();
            if (!isValid) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            for (String item : optInText) {
                if (bfgTextUtils.isEmpty(item)) {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }

            /*
             * Empty declineButtonText indicates that this is a mandatory dialog and empty controls
             * array indicates that there are no toggle buttons
             */
            if (config.optional) {
                isValid = !bfgTextUtils.isEmpty(declineButtonText)
                        && !controls.isEmpty();
                if (!isValid) {
                    parseResultCode = UNCONFORMING;
                    return false;
                }

                isValid = false;
                parseResultCode = UNCONFORMING;
                for (String item : controls) {
                    if (!bfgTextUtils.isEmpty(item)) {
                        isValid = true;
                        parseResultCode = OK;
                        break;
                    }
                }
            } else {
                isValid = bfgTextUtils.isEmpty(declineButtonText)
                        && controls.isEmpty();

                if (!isValid) {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }

            if (config.ageVerification && bfgTextUtils.isEmpty(minimalAgeVerificationText)) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            // Reached with isValid true unless the optional branch found only empty controls; the
            // code is set again here so the age check cannot leave a stale value.
            parseResultCode = isValid ? OK : UNCONFORMING;
            return isValid;
        }

        /* package */ int getLastParseResultCode() {
            return parseResultCode;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    /* package */ static class bfgGdprDialogConfig implements Serializable, JsonValidator {
        public boolean optional;
        public boolean ageVerification;
        public String placementEvent;
        public String userGroup;
        public int minimalAge;
        /**
         * Starts at OK and is only ever lowered to UNCONFORMING by jsonIsValid.
         */
        public transient int parseResultCode = OK;

        @Override
        public boolean jsonIsValid() {
            // With age verification on, minimalAge must be at least 1; when it is off, any
            // minimalAge is accepted.
            if (ageVerification && minimalAge <= 0) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            return true;
        }

        /* package */ int getLastParseResultCode() {
            return parseResultCode;
        }
    }
}
