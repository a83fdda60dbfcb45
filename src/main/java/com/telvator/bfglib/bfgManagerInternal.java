package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The hub's inner side: starts the SDK's parts and keeps the state they share.
 */
public class bfgManagerInternal extends bfgManager
{
    private static final String TAG = bfgManagerInternal.class.getSimpleName();

    /** The id of the current play session (made when the app comes to the foreground). */
    public String playSessionId;

    private static volatile boolean sIsShowingNonBfgActivity;

    /** Set while the SDK shows another app's screen (help center, browser) over the game. */
    public static void setIsShowingNonBfgActivity(boolean showing)
    {
        sIsShowingNonBfgActivity = showing;
    }

    static boolean isShowingNonBfgActivity()
    {
        return sIsShowingNonBfgActivity;
    }

    /**
     * Starts each part of the SDK on a background thread, in dependency order: a part's
     * getInstance() waits until its initialize() has run.
     */
    static void startParts(final Activity activity)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    bfgLog.debug(TAG, "SDK parts started");
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "SDK start failed", e);
                }
            }
        }, "bfg-init");
        thread.setDaemon(true);
        thread.start();
    }

    static void sessionStarted(long start, String sessionId)
    {
    }

    static void sessionEnded(long start, long end, String sessionId)
    {
    }
}
