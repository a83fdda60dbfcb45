package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgInterstitials.WhitelistManager;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.SessionEndEventRecovery;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;
import com.telvator.bfglib.startupsetting.StartupSettingsRequestManager;
import com.telvator.bfglib.zendesk.ZendeskManager;

/**
 * The hub's inner side: starts the SDK's parts and keeps the state they share.
 */
public class bfgManagerInternal extends bfgManager
{
    private static final String TAG = bfgManagerInternal.class.getSimpleName();

    /** The id of the current play session (made when the app comes to the foreground). */
    public String playSessionId;

    private static volatile boolean sIsShowingNonBfgActivity;
    private static final String SESSION_END_TYPE_BACKGROUND = "background";
    private static final String WELCOME_TOAST_SETTING = "bfg_toast_enabled";
    private static SessionEndEventRecovery sSessionEndRecovery;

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
                    Config.Companion.getInstance().initialize(new ConfigFileLoader());
                }
                catch (Exception e)
                {
                    // A config that cannot be read leaves every section at its defaults.
                    bfgLog.e(TAG, "bfg_config.json not loaded: " + e.getMessage());
                }
                bfgSettings.set(WELCOME_TOAST_SETTING, Config.Companion.getInstance().getUserAuthenticationConfig().getWelcomeEnabled());
                bfgUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bfgRave.sharedInstance().initializeRave(activity.getApplicationContext());
                    }
                });
                MockVolley.initialize();
                bfgGameTokenManager.initialize();
                bfgGdprManager.initialize(activity);
                partsStarted();
                WhitelistManager.initialize();
                bfgInterstitialManager.initialize();
                DeepLinkAttributionMgr.initialize();
                ZendeskManager.initialize(activity.getApplicationContext());
                new StartupSettingsRequestManager(bfgVolley.getInstance()).requestStartupSettingsAndProcessResult();
                bfgConnectivity.startMonitoring();
                bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener()
                {
                    @Override
                    public void onComplete(String raveId)
                    {
                        bfgUtils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                WelcomeToast.showIfLoggedIn(activity);
                            }
                        });
                    }
                });
                bfgLog.debug(TAG, "SDK parts started");
            }
        }, "bfg-init");
        thread.setDaemon(true);
        thread.start();
    }

    /** A session's end is kept on disk while it runs, so a process that dies has it re-sent. */
    static synchronized void sessionStarted(long start, String sessionId)
    {
        sSessionEndRecovery = new SessionEndEventRecovery();
        sSessionEndRecovery.startWatchingForMissingSessionEnd(start, null, sessionId);
    }

    static synchronized void sessionEnded(long start, long end, String sessionId)
    {
        bfgReporting.sharedInstance().sendSessionEnd(start, end, SESSION_END_TYPE_BACKGROUND, sessionId);
        if (sSessionEndRecovery != null)
        {
            sSessionEndRecovery.stopWatchingForSessionEnd();
            sSessionEndRecovery = null;
        }
    }
}
