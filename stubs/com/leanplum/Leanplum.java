/*
 * Stand-in for the Leanplum SDK's entry point (com.leanplum.Leanplum), not project code. There is no
 * Leanplum service here: start answers at once for the user, the variables keep their defaults
 * (content updates report them as they are), and events and user attributes are kept in memory.
 */
package com.leanplum;

import android.content.Context;

import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leanplum {
    private static Context sContext;
    private static String sAppId;
    private static volatile String sUserId;
    private static volatile boolean sStarted = false;

    /** Events tracked, as name and parameters, in order. */
    public static final List<Map.Entry<String, Map<String, ?>>> events = new ArrayList<>();
    public static final Map<String, Object> userAttributes = new HashMap<>();

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        sAppId = appId;
    }

    public static void start(Context context, String userId, StartCallback callback) {
        sUserId = userId;
        sStarted = true;
        if (callback != null) {
            callback.onResponse(true);
        }
    }

    public static boolean hasStarted() {
        return sStarted;
    }

    public static String getUserId() {
        return sUserId;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void forceContentUpdate(VariablesChangedCallback callback) {
        if (callback != null) {
            callback.variablesChanged();
        }
    }

    public static void track(String event, Map<String, ?> params) {
        synchronized (events) {
            events.add(Map.entry(event, params == null ? new HashMap<String, Object>() : params));
        }
    }

    public static void setUserAttributes(Map<String, ?> attributes) {
        synchronized (userAttributes) {
            userAttributes.putAll(attributes);
        }
    }
}
