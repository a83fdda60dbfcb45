package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgreporting.SessionEndEventRecovery;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.startupsetting.StartupSettingsRequestManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import bfgservices.IdentityService;
import bfgservices.StartupSettingsService;

/** The SDK's parts as bfgManager starts them from the game's launcher activity. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class SdkStartTest
{
    static IdentityService identity;
    static StartupSettingsService startupSettings;

    @BeforeClass
    public static void startServices() throws Exception
    {
        identity = IdentityService.start();
        startupSettings = StartupSettingsService.start();
        startupSettings.putSettings("com.taldevik.acecasino", new JSONObject()
                .put("vendors", new JSONArray().put(new JSONObject().put("vendor", "AppsFlyer")
                        .put("setting", new JSONObject().put("startDatetime", "2001-01-01 00:00:00 PST").put("endDatetime", "2002-01-01 00:00:00 PST"))))
                .put("reportingPercentage", 50)
                .put("notifications", new JSONArray().put(new JSONObject().put("id", "n1")))
                .put("vModeOverride", 2));
    }

    /**
     * Runs the main looper (where network answers are delivered) until {@code done}; its clock
     * runs five times faster than the real one, so delayed retries come sooner.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static Activity startSdk()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        bfgManager.initializeWithActivity(activity, null);
        return activity;
    }

    /** Starts a part again as on a fresh start: an earlier test's start may have had no services. */
    public static void restart(Class<?> part, String gatewayName) throws Exception
    {
        java.lang.reflect.Field instance = part.getDeclaredField("sInstance");
        instance.setAccessible(true);
        NSNotificationCenter.RemoveObserver(instance.get(null));
        instance.set(null, null);
        java.lang.reflect.Field gateway = part.getDeclaredField("sGateway");
        if (!java.lang.reflect.Modifier.isFinal(gateway.getModifiers()))
        {
            gateway.setAccessible(true);
            gateway.set(null, new com.telvator.bfglib.bfgutils.Gateway(gatewayName));
        }
    }

    @Test
    public void gameTokenIsFetchedCachedAndAnnounced() throws Exception
    {
        startSdk();
        // the token names the game from the config, which the SDK's first start loads in the background
        waitFor(() -> !bfgGameTokenManager.getGameServiceId().isEmpty());
        restart(bfgGameTokenManager.class, "bfgGameTokenManager");
        bfgGameTokenManager.initialize();
        final AtomicReference<String> token = new AtomicReference<>();
        new Thread(() -> bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener()
        {
            @Override
            public void onCompletion(String t)
            {
                token.set(t);
            }

            @Override
            public void onError(Exception ex)
            {
                token.set("error " + ex.getMessage());
            }
        })).start();
        waitFor(() -> token.get() != null);

        assertEquals("acecasino", identity.requestFor(token.get()).getString("gameExternalId"));
        assertEquals(token.get(), bfgSettings.getString("game_service_token", null));

        // Without a cached token, the app's return to the foreground fetches and announces one.
        bfgManagerTest.Recorder recorder = new bfgManagerTest.Recorder();
        NSNotificationCenter.AddObserver(recorder, "record", bfgGameTokenManager.TOKEN_AVAILABLE_NOTIFICATION, null);
        bfgSettings.set("game_service_token", null);
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        waitFor(() -> recorder.names.contains(bfgGameTokenManager.TOKEN_AVAILABLE_NOTIFICATION));
        assertEquals(token.get(), bfgGameTokenManager.getCachedToken());
        NSNotificationCenter.RemoveObserver(recorder);
    }

    @Test
    public void startupSettingsAreApplied() throws Exception
    {
        startSdk();
        new StartupSettingsRequestManager(bfgVolley.getInstance()).requestStartupSettingsAndProcessResult();
        waitFor(() -> logged(bfgNotificationUI.class, "1 notifications"));

        assertFalse(Config.Companion.getInstance().getAppsFlyerConfig().isEnabled());
        assertFalse(Config.Companion.getInstance().getCoreConfig().getCustomEventsEnabled());
    }

    @Test
    public void sessionEndIsReportedAndAnUnreportedOneIsResentOnTheNextStart() throws Exception
    {
        Activity activity = startSdk();
        bfgManager.pauseApp();
        bfgManager.start(activity);
        bfgManager.resume(activity);
        String firstSession = bfgSettings.getString("session_id", null);
        bfgManager.pause(activity);
        bfgManager.stop(activity);
        assertTrue(lastSessionEnd().contains("session_id=" + firstSession));

        // A session whose process died: its end was never reported.
        bfgManager.start(activity);
        bfgManager.resume(activity);
        String lostSession = bfgSettings.getString("session_id", null);
        int reported = reported("sessionEnd").size();

        new SessionEndEventRecovery();

        assertEquals(reported + 1, reported("sessionEnd").size());
        assertTrue(lastSessionEnd().contains("session_id=" + lostSession));
        bfgManager.pause(activity);
        bfgManager.stop(activity);
    }

    @Test
    public void aDeferredListenerThatThrowsLeavesTheOthersToRunWhenTheGatewayOpens()
    {
        com.telvator.bfglib.bfgutils.Gateway gateway = new com.telvator.bfglib.bfgutils.Gateway("start", false);
        List<String> opened = new ArrayList<>();
        gateway.deferUntilOpen(() -> { throw new IllegalStateException("listener failed"); });
        gateway.deferUntilOpen(() -> opened.add("second"));
        gateway.open();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("second"), opened);
    }

    /** The SDK's reported events of this name, as bfgReporting logs them, oldest first. */
    public static List<String> reported(String name)
    {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(bfgReporting.class.getSimpleName()))
        {
            if (item.msg.startsWith("Event " + name + " "))
            {
                events.add(item.msg);
            }
        }
        return events;
    }

    static boolean logged(Class<?> type, String message)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(type.getSimpleName()))
        {
            if (item.msg.equals(message))
            {
                return true;
            }
        }
        return false;
    }

    static String lastSessionEnd()
    {
        List<String> events = reported("sessionEnd");
        assertFalse(events.isEmpty());
        return events.get(events.size() - 1);
    }
}
