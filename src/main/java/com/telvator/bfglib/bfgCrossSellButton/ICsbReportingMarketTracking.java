/*
 * Declares the package-private contract for sending a market-tracking event about a cross-sell
 * button, with or without extra event parameters.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;

interface ICsbReportingMarketTracking {

    void sendMktTracking(final CsbButton csbButton, final String product, final String eventName,
                         final boolean isFocused, final boolean isDataAvailable, final bfgMktTrackingEventParams eventParams);

    /**
     * Variant with no extra event parameters object.
     */
    void sendMktTracking(final CsbButton csbButton, final String product, final String eventName,
                         final boolean isFocused, final boolean isDataAvailable);
}
