/*
 * Stand-in for the ironSource ad quality SDK's entry point, not project code: it keeps the app key
 * and configuration it was started with (there is no ad quality service here).
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality sInstance = new IronSourceAdQuality();

    private volatile String appKey;
    private volatile ISAdQualityConfig config;

    public static IronSourceAdQuality getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
        this.appKey = appKey;
        this.config = config;
    }

    public String getAppKey() {
        return appKey;
    }

    public ISAdQualityConfig getConfig() {
        return config;
    }
}
