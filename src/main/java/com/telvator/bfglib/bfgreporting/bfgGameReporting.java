package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game tells the SDK about itself: its deep-link listener, the custom data sent with
 * help requests, and whether placements are suppressed.
 */
public class bfgGameReporting
{
    private static bfgGameReporting sInstance;

    private bfgDeepLinkListener mDeepLinkListener;
    private Map<Long, String> mCustomData = new HashMap<>();
    private boolean mSuppressPlacement;
    private Float mPlayerSpend;
    private String mLastLevelPlayed;

    public static synchronized bfgGameReporting sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgGameReporting();
        }
        return sInstance;
    }

    public void setDeepLinkListener(bfgDeepLinkListener listener)
    {
        mDeepLinkListener = listener;
        bfgDeepLinkTracker.getInstance().deliverPending();
    }

    public bfgDeepLinkListener getDeepLinkListener()
    {
        return mDeepLinkListener;
    }

    /** Custom field id to value, sent with the player's help requests. */
    public synchronized void setCustomData(Map<Long, String> customData)
    {
        mCustomData = customData == null ? new HashMap<Long, String>() : new HashMap<>(customData);
    }

    public synchronized Map<Long, String> getCustomData()
    {
        return new HashMap<>(mCustomData);
    }

    public void setSuppressPlacement(boolean suppress)
    {
        mSuppressPlacement = suppress;
    }

    /** What the player has spent, when the game reported it (null otherwise). */
    public Float getPlayerSpend()
    {
        return mPlayerSpend;
    }

    /** The last level the player played, when the game reported it (null otherwise). */
    public String getLastLevelPlayed()
    {
        return mLastLevelPlayed;
    }

    public boolean getSuppressPlacement()
    {
        return mSuppressPlacement;
    }
}
