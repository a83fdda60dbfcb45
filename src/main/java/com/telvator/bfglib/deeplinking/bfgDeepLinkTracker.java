package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each deep link received from an attribution provider to the game's
 * {@link bfgDeepLinkListener}, on the main thread; links that arrive before the game set its
 * listener are kept and handed over once it does.
 */
public class bfgDeepLinkTracker
{
    private static final String TAG = bfgDeepLinkTracker.class.getSimpleName();
    private static bfgDeepLinkTracker sInstance;

    private final List<bfgDeepLinkHolder> mPending = new ArrayList<>();

    public static synchronized bfgDeepLinkTracker getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgDeepLinkTracker();
        }
        return sInstance;
    }

    public void handleDeepLinkReceived(bfgDeepLinkHolder holder)
    {
        if (holder == null)
        {
            return;
        }
        bfgLog.debug(TAG, "Deep link received: " + holder.getDeepLink());
        synchronized (mPending)
        {
            mPending.add(holder);
        }
        deliverPending();
    }

    /** Hands the kept links to the game's listener, if it has one. */
    public void deliverPending()
    {
        final bfgDeepLinkListener listener = bfgGameReporting.sharedInstance().getDeepLinkListener();
        if (listener == null)
        {
            return;
        }
        final List<bfgDeepLinkHolder> holders;
        synchronized (mPending)
        {
            holders = new ArrayList<>(mPending);
            mPending.clear();
        }
        if (holders.isEmpty())
        {
            return;
        }
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (bfgDeepLinkHolder holder : holders)
                {
                    listener.onDeepLinkReceived(holder.getDeepLink(), holder.getConversionData(), holder.getErrorMessage());
                }
            }
        });
    }
}
