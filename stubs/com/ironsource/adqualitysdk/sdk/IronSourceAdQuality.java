/*
 * Stand-in for the ironSource ad quality SDK's entry point, not project code: there is no ad
 * quality service here, so starting it does nothing.
 */
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality sInstance = new IronSourceAdQuality();

    public static IronSourceAdQuality getInstance() {
        return sInstance;
    }

    public void initialize(Context context, String appKey, ISAdQualityConfig config) {
    }
}
