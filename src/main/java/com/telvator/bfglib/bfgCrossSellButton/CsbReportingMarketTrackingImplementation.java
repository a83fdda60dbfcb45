package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.Hashtable;

/**
 * Sends the cross-sell button's marketing tracking events through bfgReporting.
 */
class CsbReportingMarketTrackingImplementation implements ICsbReportingMarketTracking
{
    private final bfgReporting mReporting;

    CsbReportingMarketTrackingImplementation(bfgReporting reporting)
    {
        mReporting = reporting;
    }

    @Override
    public void sendMktTracking(CsbButton csbButton, String product, String eventName, boolean isFocused, boolean isDataAvailable, bfgMktTrackingEventParams eventParams)
    {
        Hashtable<String, Object> parameters = new Hashtable<>();
        if (eventParams != null)
        {
            parameters.putAll(eventParams.parameters);
        }
        if (csbButton != null && csbButton.id != null)
        {
            parameters.put("buttonId", csbButton.id);
        }
        if (product != null)
        {
            parameters.put("product", product);
        }
        if (eventName != null)
        {
            parameters.put("channelSource", eventName);
        }
        parameters.put("shown", isFocused ? 1 : 0);
        parameters.put("clicked", isDataAvailable ? 1 : 0);
        mReporting.logEvent("mktTracking", parameters);
    }

    @Override
    public void sendMktTracking(CsbButton csbButton, String product, String eventName, boolean isFocused, boolean isDataAvailable)
    {
        sendMktTracking(csbButton, product, eventName, isFocused, isDataAvailable, null);
    }
}
