package com.telvator.bfglib.bfgpurchase;

/**
 * How purchases are verified; the startup settings may override the mode.
 */
public class bfgVerification
{
    private static volatile int sVMode;

    public static void setVMode(int mode)
    {
        sVMode = mode;
    }
}
