/*
 * Holds a plugin call's outcome as an integer status code plus a payload already rendered as JSON
 * text for the native side. Status pairs each outcome with the code sent natively and a default
 * message. Each constructor turns a JSON object, JSON array or plain string into mData.
 */
package com.telvator.cobra;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public static enum Status {

        /**
         * getStatus returns these explicit integers rather than ordinals, so reordering constants
         * does not change the codes sent.
         */
        NO_RESULT(0, "No result"),
        OK(1, "Ok"),
        ERROR(2, "Error"),
        ERROR_INVALID_PLUGIN(3, "Invalid plugin"),
        ERROR_INVALID_COMMAND(4, "Invalid command"),
        ERROR_INVALID_ARGUMENTS(5, "Invalid arguments"),
        ERROR_INVALID_JSON(6, "Invalid JSON");

        private int mNativeInt;
        private String mMessage;

        private Status(int nativeInt, String message) {
            mNativeInt = nativeInt;
            mMessage = message;
        }

        int getNativeInt() {
            return mNativeInt;
        }

        String getMessage() {
            return mMessage;
        }

    }

    private Status mStatus = null;
    private String mData = "";

    public PluginResult(Status status) {
        // Uses the status's own message as payload, e.g. Status.ERROR yields data "Error"
        // including the quotes.
        this(status, status.getMessage());
    }

    public PluginResult(Status status, JSONObject message) {
        mStatus = status;
        mData = message instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)message) : message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        mStatus = status;
        mData = message instanceof JSONArray ? JSONArrayInstrumentation.toString((JSONArray)message) : message.toString();
    }

    public PluginResult(Status status, String message) {
        mStatus = status;
        // JSONObject.quote adds double quotes and escapes special characters, so the plain text
        // becomes a valid JSON string literal.
        mData = JSONObject.quote(message);
    }

    public int getStatus() {
        return mStatus.getNativeInt();
    }

    public String getData() {
        return mData;
    }

}
