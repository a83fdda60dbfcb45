/*
 * Stand-in for New Relic's JSONObject instrumentation, not project code: delegates to the JSONObject.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static String toString(JSONObject object) {
        return object.toString();
    }

    public static String toString(JSONObject object, int indentSpaces) throws JSONException {
        return object.toString(indentSpaces);
    }
}
