/*
 * Reports cross-sell button impressions, button clicks and ad impressions by forwarding each to
 * one market-tracking object, with a fixed event name, a channel source and two flags. The default
 * constructor builds that tracker over the shared bfgReporting instance.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgreporting.bfgReporting;

public class CsbReporting {

    private static final String TAG = "CsbReporting";

    private static final String CSB_BUTTON_EVENT = "crossSellButton";
    private static final String CSB_BUTTON_CHANNEL_SOURCE = "crossSellButton";

    /**
     * Ad-shown reports pass this null as their event name, unlike button reports.
     */
    private static final String CSB_AD_EVENT = null;
    private static final String CSB_AD_CHANNEL_SOURCE = "crossSellButtonAd";

    private ICsbReportingMarketTracking marketTracking;

    public CsbReporting() {
        marketTracking = new CsbReportingMarketTrackingImplementation(bfgReporting.sharedInstance());
    }

    /**
     * Stores the given tracker as is, with no null check.
     */
    public CsbReporting(ICsbReportingMarketTracking marketTracking) {
        this.marketTracking = marketTracking;
    }

    void reportButtonShown(CsbButton button) {
        // Shown reports pass true then false; clicks pass false then true.
        marketTracking.sendMktTracking(button, CSB_BUTTON_EVENT, CSB_BUTTON_CHANNEL_SOURCE, true, false);
    }

    void reportButtonClicked(CsbButton button) {
        marketTracking.sendMktTracking(button, CSB_BUTTON_EVENT, CSB_BUTTON_CHANNEL_SOURCE, false, true);
    }

    void reportAdShown(CsbButton button) {
        marketTracking.sendMktTracking(button, CSB_AD_EVENT, CSB_AD_CHANNEL_SOURCE, true, false);
    }
}
