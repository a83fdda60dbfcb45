/*
 * Stand-in for the Facebook SDK's setup (com.facebook.FacebookSdk), not project code. There is no
 * Facebook service here: the SDK keeps its app id, the limit on event and data use, and whether it
 * was initialised.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile String sApplicationId;
    private static volatile boolean sLimitEventAndDataUsage = false;
    private static volatile boolean sInitialized = false;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void setLimitEventAndDataUsage(Context context, boolean limit) {
        sLimitEventAndDataUsage = limit;
    }

    public static boolean getLimitEventAndDataUsage(Context context) {
        return sLimitEventAndDataUsage;
    }

    public static void sdkInitialize(Context context) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
