package com.telvator.bfglib.bfgreporting;

/**
 * What one interstitial did: shown, clicked, through which overlay and hotspot.
 */
public class bfgInterstitialTrackingParams
{
    public final String scenarioId;
    public int shown;
    public int clicked;
    public String overlayId;
    public String hotspotTransitionId;
    public String channelSourceId;

    public bfgInterstitialTrackingParams(String scenarioId)
    {
        this.scenarioId = scenarioId;
    }
}
