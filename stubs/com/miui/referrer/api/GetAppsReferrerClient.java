/*
 * Stand-in for the Xiaomi GetApps install-referrer client (com.miui.referrer:homereferrer, not served),
 * which the AppsFlyer SDK looks for. This machine has no GetApps store: startConnection answers
 * FEATURE_NOT_SUPPORTED and the client never becomes ready.
 */
package com.miui.referrer.api;

import android.content.Context;

public final class GetAppsReferrerClient {
    public static final int OK = 0;
    public static final int FEATURE_NOT_SUPPORTED = 2;

    public static final Companion Companion = new Companion();

    private boolean ready;

    private GetAppsReferrerClient() {
    }

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder();
        }
    }

    public static final class Builder {
        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        ready = false;
        listener.onGetAppsReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("GetApps referrer service is not connected");
    }
}
