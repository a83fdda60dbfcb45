/*
 * Stand-in for the Xiaomi GetApps install-referrer client (com.miui.referrer:homereferrer, not served),
 * which the AppsFlyer SDK looks for. This machine has no GetApps store: a connection always ends
 * with "feature not supported".
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
