/*
 * Shows a welcome toast to a logged-in user once the root activity has stayed in front for two
 * seconds. showIfLoggedIn creates a static instance that listens for activity resume and pause
 * notifications and starts a one-shot timer; resuming the root activity restarts the countdown,
 * while pausing or resuming any other activity cancels it. When the timer fires on the UI thread
 * and the top-most activity is still the root, the toast is shown and the instance unregisters, so
 * it appears once per showIfLoggedIn call.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeToast
{
    private final static String TAG = WelcomeToast.class.getSimpleName();
    private static WelcomeToast sSelfReference;
    private static Timer sTimer;
    /**
     * Guards sTimer, which is replaced and cancelled from the timer callback and from the
     * notification handlers.
     */
    private static Object sTimerLock= new Object();
    private static final long TIMER_POLL_INTERVAL_MS = 2000;

    public static void showIfLoggedIn(Activity parentActivity)
    {
        // Requires the setting (enabled by default), an authenticated or personalized user, and
        // that the caller is the same activity object as the safe parent.
        if(bfgSettings.getBoolean("bfg_toast_enabled",true) && (bfgRave.sharedInstance().isCurrentAuthenticated() || bfgRave.sharedInstance().isCurrentPersonalized()) && parentActivity == bfgManager.sharedInstance().getSafeParentViewController())
        {
            // Unregisters any earlier instance so only one set of observers remains.
            if (sSelfReference != null)
            {
                NSNotificationCenter.RemoveObserver(sSelfReference);
            }
            sSelfReference = new WelcomeToast();
            startIdleTimer();
            NSNotificationCenter.RemoveObserver(sSelfReference);
            NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_resumed", "bfg_activity_resume", null);
            NSNotificationCenter.AddObserver(sSelfReference, "notification_activity_paused", "bfg_activity_pause", null);
        }
        else
        {
            bfgLog.debug(TAG, "Not showing welcome toast");
        }
    }

    private static void startIdleTimer()
    {
        synchronized (sTimerLock)
        {
            if (sTimer != null)
            {
                sTimer.cancel();
            }

            sTimer = new Timer();
            // The task runs on the Timer's own thread, so the check and toast are posted to the UI
            // thread.
            sTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    bfgUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Clears the fired timer first so a later resume starts a fresh one.
                            WelcomeToast.stopIdleTimer();
                            try
                            {
                                if (isRootController(bfgManager.sharedInstance().getTopMostViewController()))
                                {
                                    WelcomeToastDialog.showToast();
                                    NSNotificationCenter.RemoveObserver(sSelfReference);
                                    sSelfReference = null;
                                }
                                else
                                {
                                    // The observer stays registered, so the next resume of the
                                    // root activity starts the countdown again.
                                    Activity currViewController = bfgManager.sharedInstance().getTopMostViewController();
                                    Activity safeParentViewController = bfgManager.sharedInstance().getSafeParentViewController();
                                    bfgLog.debug(TAG, String.format("Not showing welcome toast because current view (%s) is not the root or GDN view (%s)", currViewController != null ? currViewController.getLocalClassName() : "NULL", safeParentViewController != null ? safeParentViewController.getLocalClassName() : "NULL"));
                                }
                            }
                            catch (Exception e)
                            {
                                bfgLog.debug(TAG, "Not showing welcome toast because of exception", e);
                            }
                        }
                    });
                }
            }, TIMER_POLL_INTERVAL_MS);
        }
    }

    private static void stopIdleTimer()
    {
        synchronized (sTimerLock)
        {
            if (sTimer != null)
            {
                sTimer.cancel();
                sTimer = null;
            }
        }
    }

    public void notification_activity_resumed(NSNotification n)
    {
        Object o = n.getObject();
        Activity controller = (o == null) ? null : (Activity) o;
        if (isRootController(controller))
        {
            startIdleTimer();
        }
        else
        {
            stopIdleTimer();
        }
    }

    public void notification_activity_paused(NSNotification n)
    {
        stopIdleTimer();
    }

    /**
     * Reference comparison; the root is the safe parent view controller.
     */
    private static boolean isRootController(Activity controller)
    {
        return (controller == bfgManager.sharedInstance().getSafeParentViewController());
    }
}
