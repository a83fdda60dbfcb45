package com.telvator.bfglib.bfgInterstitials.params;

/**
 * A tappable area of an overlay (one rectangle per orientation) and the transition it runs.
 */
public class bfgInterstitialHotspotParam
{
    public Frames frames;
    public String transitionId;

    public static class Frames
    {
        /** landscape */
        public bfgInterstitialHitboxParam HDL;
        /** portrait */
        public bfgInterstitialHitboxParam HDP;
    }
}
