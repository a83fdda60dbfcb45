package com.telvator.bfglib.bfgInterstitials.params;

/**
 * A hotspot's rectangle in the pixels of its overlay's background image.
 */
public class bfgInterstitialHitboxParam
{
    public float x1;
    public float y1;
    public float x2;
    public float y2;
}
