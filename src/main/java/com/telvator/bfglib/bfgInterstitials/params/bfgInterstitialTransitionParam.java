package com.telvator.bfglib.bfgInterstitials.params;

/**
 * What a hotspot does: its type (HARD_CLOSE, TRIGGER_OVERLAY, TRIGGER_PURCHASE, OPEN_..._URL,
 * OPEN_DEEPLINK, OPEN_SURVEY, REPUSH), the overlay it leads to, or the store sku / URL per store.
 */
public class bfgInterstitialTransitionParam
{
    public String id;
    public String immutableId;
    public String type;
    public String toOverlayId;
    public PerStore sku;
    public PerStore triggerURL;
    /** The service wants to hear when this transition runs. */
    public boolean tracked;
    /** Running this transition hands the overlay's payload to the game. */
    public boolean payload;

    public static class PerStore
    {
        public String play;
        public String amazon;
    }

    public boolean isTracked()
    {
        return tracked;
    }

    public boolean triggersPayload()
    {
        return payload;
    }
}
