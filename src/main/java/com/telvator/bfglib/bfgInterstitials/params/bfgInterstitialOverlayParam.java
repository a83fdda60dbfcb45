package com.telvator.bfglib.bfgInterstitials.params;

import java.util.List;

/**
 * One screen of an interstitial: its background image per orientation, its hotspots, and the
 * payload (JSON text) it hands to the game.
 */
public class bfgInterstitialOverlayParam
{
    public String id;
    public String immutableId;
    public String metadata;
    public Assets assets;
    public List<bfgInterstitialHotspotParam> hotspots;

    public static class Assets
    {
        /** landscape */
        public Asset HDL;
        /** portrait */
        public Asset HDP;
    }

    public static class Asset
    {
        public String backgroundImageURL;
    }
}
