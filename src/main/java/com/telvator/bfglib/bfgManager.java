package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.zendesk.ZendeskLandingActivity;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The SDK's hub. The game's launcher activity hands it the activity and forwards its lifecycle:
 * {@link #initializeWithActivity} starts every part of the SDK (on a background thread, in the
 * order they depend on each other) and the lifecycle calls post the notifications the parts
 * observe: "bfg_activity_resume"/"bfg_activity_pause" for the activity, and
 * "bfg_app_resume"/"bfg_session_start" and "bfg_app_pause" when the app comes to the foreground
 * or leaves it (a session runs from one to the other).
 */
public class bfgManager
{
    private static final String TAG = bfgManager.class.getSimpleName();

    public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
    public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_SESSION_START = "bfg_session_start";

    public static final String SETTING_USER_ID = "bfg_user_id";
    private static final String COMPANY_PAGE_URL = "https://www.telvator.VAR_COUNTRY_CODE/company/VAR_PAGE.html";

    protected static bfgManager sInstance;
    private static Context sBaseContext;
    private static WeakReference<Activity> sParentActivity = new WeakReference<>(null);
    private static WeakReference<Activity> sTopActivity = new WeakReference<>(null);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static int sStartedActivities;
    private static boolean sActivityResumed;
    private static boolean sAppPaused = true;
    private static long sSessionStart;
    private static boolean sSessionStartHeld;
    private boolean mPartsStarted;

    protected bfgManager()
    {
    }

    public static bfgManager sharedInstance()
    {
        return sInstance;
    }

    // ---------------------------------------------------------------- start

    /**
     * Starts the SDK for the game's launcher activity. A later call (a new launcher activity)
     * only takes the new activity as the parent.
     */
    public static synchronized void initializeWithActivity(Activity activity, Bundle savedInstanceState)
    {
        setParentViewController(activity);
        if (sInstance != null)
        {
            bfgLog.debug(TAG, "initializeWithActivity: already initialized");
            return;
        }
        sInstance = new bfgManagerInternal();
        bfgManagerInternal.startParts(activity);
    }

    public static void activityCreated(Activity activity)
    {
        setParentViewController(activity);
    }

    public static void start(Activity activity)
    {
        sStartedActivities++;
    }

    public static void resume(Activity activity)
    {
        setParentViewController(activity);
        sTopActivity = new WeakReference<>(activity);
        sActivityResumed = true;
        bfgManagerInternal.setIsShowingNonBfgActivity(false);
        postNotification(BFG_NOTIFICATION_ACTIVITY_RESUME, activity);
        resumeApp();
    }

    public static void pause(Activity activity)
    {
        sActivityResumed = false;
        postNotification(BFG_NOTIFICATION_ACTIVITY_PAUSE, activity);
    }

    /** The app leaves the foreground when its last started activity stops (unless the SDK showed
     * another app's screen over it). */
    public static void stop(Activity activity)
    {
        if (sStartedActivities > 0)
        {
            sStartedActivities--;
        }
        if (sStartedActivities == 0 && !bfgManagerInternal.isShowingNonBfgActivity())
        {
            pauseApp();
        }
    }

    public static void activityFinished(Activity activity)
    {
        if (sParentActivity.get() == activity)
        {
            sParentActivity = new WeakReference<>(null);
        }
        if (sTopActivity.get() == activity)
        {
            sTopActivity = new WeakReference<>(null);
        }
    }

    /** The app comes to the foreground: a new session starts. */
    public static synchronized void resumeApp()
    {
        if (!sAppPaused)
        {
            return;
        }
        sAppPaused = false;
        sSessionStart = System.currentTimeMillis();
        String sessionId = UUID.randomUUID().toString();
        if (sInstance instanceof bfgManagerInternal)
        {
            ((bfgManagerInternal) sInstance).playSessionId = sessionId;
        }
        bfgSettings.set("session_id", sessionId);
        bfgManagerInternal.sessionStarted(sSessionStart, sessionId);
        postNotification(BFG_NOTIFICATION_APP_RESUME, null);
        // The cold start's session start waits until the init thread has registered the consent
        // manager, which observes it (partsStarted).
        sSessionStartHeld = sInstance != null && !sInstance.mPartsStarted;
        if (!sSessionStartHeld)
        {
            postNotification(BFG_NOTIFICATION_SESSION_START, null);
        }
    }

    /** The init thread has registered the parts that observe the session start. */
    static synchronized void partsStarted()
    {
        sInstance.mPartsStarted = true;
        if (sSessionStartHeld)
        {
            sSessionStartHeld = false;
            postNotification(BFG_NOTIFICATION_SESSION_START, null);
        }
    }

    /** The app leaves the foreground: its session ends. */
    public static synchronized void pauseApp()
    {
        if (sAppPaused)
        {
            return;
        }
        sAppPaused = true;
        long end = System.currentTimeMillis();
        long duration = end - sSessionStart;
        bfgSettings.set("session_duration", duration);
        // session length in milliseconds; total play time in seconds
        bfgSettings.set("game_playtime", bfgSettings.getLong("game_playtime", 0) + duration / 1000);
        bfgManagerInternal.sessionEnded(sSessionStart, end, bfgSettings.getString("session_id", ""));
        postNotification(BFG_NOTIFICATION_APP_PAUSE, null);
    }

    /** Whether the player accepted the consent control {@code policyControl}. */
    public static boolean didAcceptPolicyControl(String policyControl)
    {
        return bfgGdprPolicyHelper.didAcceptPolicyControl(policyControl);
    }

    /** True while one of the app's activities is in the foreground. */
    public static boolean activitiesStateResumed()
    {
        return sActivityResumed;
    }

    private static void postNotification(String name, Object object)
    {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
    }

    // ---------------------------------------------------------------- context

    public static Context getBaseContext()
    {
        return sBaseContext;
    }

    private static void setParentViewController(Activity activity)
    {
        if (activity != null)
        {
            sParentActivity = new WeakReference<>(activity);
            sBaseContext = activity.getApplicationContext();
        }
    }

    /** The game's activity the SDK shows its screens from. */
    public static Activity getParentViewController()
    {
        return sParentActivity.get();
    }

    static void setTopMostViewController(Activity activity)
    {
        sTopActivity = new WeakReference<>(activity);
    }

    /** Runs {@code runnable} on the main thread. */
    public static void postRunnable(Runnable runnable)
    {
        sMainHandler.post(runnable);
    }

    public Activity getSafeParentViewController()
    {
        Activity parent = getParentViewController();
        return parent == null || parent.isFinishing() ? null : parent;
    }

    /** The app's activity last brought to the foreground, or the parent. */
    public Activity getTopMostViewController()
    {
        Activity top = sTopActivity.get();
        return top != null && !top.isFinishing() ? top : getSafeParentViewController();
    }

    // ---------------------------------------------------------------- game calls

    public void setUserID(int userId)
    {
        bfgSettings.set(SETTING_USER_ID, (long) userId);
    }

    /** Shows the help screens. */
    public void showSupport()
    {
        showView(ZendeskLandingActivity.class);
    }

    public void showView(Class<? extends Activity> activityClass)
    {
        startActivity(new Intent(sBaseContext, activityClass));
    }

    public void showPrivacy()
    {
        showWebBrowser(companyPage("privacy"));
    }

    public void showTerms()
    {
        showWebBrowser(companyPage("terms"));
    }

    private static String companyPage(String page)
    {
        String domainSuffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
        return COMPANY_PAGE_URL.replace("VAR_COUNTRY_CODE", domainSuffix == null ? "com" : domainSuffix).replace("VAR_PAGE", page);
    }

    public void showWebBrowser(String url)
    {
        navigateToURL(url);
    }

    /** Opens {@code url} with whatever handles it (browser, store, another app). */
    public void navigateToURL(String url)
    {
        if (url == null)
        {
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startActivity(Intent intent)
    {
        Activity from = getTopMostViewController();
        try
        {
            if (from != null)
            {
                from.startActivity(intent);
            }
            else
            {
                sBaseContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to start " + intent, e);
        }
    }
}
