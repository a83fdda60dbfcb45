/*
 * Stand-in for New Relic's Gson instrumentation, not project code: delegates to Gson.
 */
package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

public final class GsonInstrumentation {
    private GsonInstrumentation() {
    }

    public static String toJson(Gson gson, Object src) {
        return gson.toJson(src);
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
