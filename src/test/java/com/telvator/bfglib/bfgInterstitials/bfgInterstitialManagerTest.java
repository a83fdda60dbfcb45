package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkStartTest;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerTest;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import bfgservices.IdentityService;
import bfgservices.PlacementsService;
import bfgservices.ScenarioService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class bfgInterstitialManagerTest
{
    private Activity game;
    private PlacementsService placements;
    private ScenarioService scenarios;

    /** The SDK started with its services up, a game token, and the social SDK ready. */
    @Before
    public void startSdk() throws Exception
    {
        IdentityService.start();
        placements = PlacementsService.start();
        placements.setActivePlacements("acecasino", List.of("Level_Complete"));
        scenarios = ScenarioService.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        bfgManager.resume(game);
        AtomicBoolean started = new AtomicBoolean();
        new Thread(() -> {
            bfgInterstitialManager.getInstance();
            started.set(true);
        }).start();
        SdkStartTest.waitFor(started::get);
        bfgRave.sharedInstance().raveReady("rave-interstitial");
    }

    /** The whitelist as due for an update (last fetched longer ago than its interval). */
    private static void whitelistDue() throws Exception
    {
        java.lang.reflect.Field updated = WhiteList.class.getDeclaredField("sWhiteListUpdatedDtm");
        updated.setAccessible(true);
        updated.set(null, System.currentTimeMillis() - 6 * 60000);
    }

    /**
     * The whitelist manager started again as bfgManager starts it (the test run shares one SDK: an
     * earlier test's start may have had no services, or left a fetch of its own unfinished), then a
     * game token from the identity service and the whitelist fetched with it, awaited.
     */
    private void startWhitelistWithToken() throws Exception
    {
        long asked = System.currentTimeMillis();
        whitelistDue();
        WhitelistManager.initialize();
        if (bfgGameTokenManager.getCachedToken() == null)
        {
            SdkStartTest.restart(bfgGameTokenManager.class, "bfgGameTokenManager");
            bfgGameTokenManager.initialize();
            SdkStartTest.waitFor(() -> bfgGameTokenManager.getCachedToken() != null);
        }
        SdkStartTest.waitFor(() -> WhiteList.getWhiteListUpdatedDtm() >= asked);
    }

    @Test
    public void theWhitelistComesFromThePlacementsServiceForTheGameToken() throws Exception
    {
        placements.setActivePlacements("acecasino", List.of("Level_Complete", "Daily_Bonus"));
        startWhitelistWithToken();
        SdkStartTest.waitFor(() -> bfgActivePlacements.shouldLoadPlacement("daily_bonus"));

        assertTrue(bfgActivePlacements.shouldLoadPlacement("level_complete"));
        assertTrue(bfgActivePlacements.shouldLoadPlacement("DAILY_BONUS"));
        assertFalse(bfgActivePlacements.shouldLoadPlacement("store_open"));

        // Coming back to the foreground after the update interval fetches it again.
        placements.setActivePlacements("acecasino", List.of("Store_Open"));
        whitelistDue();
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        SdkStartTest.waitFor(() -> bfgActivePlacements.shouldLoadPlacement("store_open"));
        assertFalse(bfgActivePlacements.shouldLoadPlacement("level_complete"));
    }

    /**
     * A scheduler on a clock the test moves: the whitelist's periodic update runs on a
     * java.util.concurrent scheduler, on wall-clock time, which Robolectric's clock does not drive.
     */
    private static class TestClockScheduler extends ScheduledThreadPoolExecutor
    {
        private final List<Object[]> jobs = new ArrayList<>(); // {task, next run, period, future}
        private long now;

        TestClockScheduler()
        {
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit)
        {
            ScheduledFuture<?> future = super.schedule(() -> { }, 1, TimeUnit.DAYS);
            jobs.add(new Object[] {task, now + unit.toMillis(initialDelay), unit.toMillis(period), future});
            return future;
        }

        /** Moves the clock on, running each job that falls due on the way. */
        void advance(long ms)
        {
            now += ms;
            for (Object[] job : jobs)
            {
                while (!((ScheduledFuture<?>) job[3]).isCancelled() && (long) job[1] <= now)
                {
                    ((Runnable) job[0]).run();
                    job[1] = (long) job[1] + (long) job[2];
                }
            }
        }
    }

    @Test
    public void theWhitelistIsFetchedAgainEveryFiveMinutes() throws Exception
    {
        startWhitelistWithToken();
        java.lang.reflect.Field scheduler = WhitelistManager.class.getDeclaredField("mScheduler");
        scheduler.setAccessible(true);
        Object wallClock = scheduler.get(WhitelistManager.INSTANCE);
        TestClockScheduler clock = new TestClockScheduler();
        scheduler.set(WhitelistManager.INSTANCE, clock);
        try
        {
            // Back in the foreground: the periodic update is scheduled again, now on the test's clock.
            bfgManager.pauseApp();
            bfgManager.resumeApp();
            for (String placement : List.of("Store_Open", "Daily_Bonus"))
            {
                placements.setActivePlacements("acecasino", List.of(placement));
                int fetches = placements.requests();
                clock.advance(4 * 60000);
                Thread.sleep(500);
                assertEquals("fetched before five minutes", fetches, placements.requests());
                clock.advance(60000);
                SdkStartTest.waitFor(() -> bfgActivePlacements.shouldLoadPlacement(placement.toLowerCase()));
            }
            assertFalse(bfgActivePlacements.shouldLoadPlacement("store_open"));
        }
        finally
        {
            scheduler.set(WhitelistManager.INSTANCE, wallClock);
            clock.shutdownNow();
        }
    }

    private static void collectButtons(View view, List<Button> buttons)
    {
        if (view instanceof Button && view.isShown() && view.getParent() instanceof ViewGroup
                && ((ViewGroup) view.getParent()).getChildAt(0) instanceof ImageView)
        {
            buttons.add((Button) view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /** The visible overlay's hotspots, in the scenario's order. */
    private static List<Button> hotspots(Activity activity)
    {
        List<Button> buttons = new ArrayList<>();
        collectButtons(activity.getWindow().getDecorView(), buttons);
        return buttons;
    }

    @Test
    public void aLoggedPlacementShowsItsInterstitialAndRunsItsHotspots() throws Exception
    {
        startWhitelistWithToken();
        SdkStartTest.waitFor(() -> bfgActivePlacements.shouldLoadPlacement("level_complete"));
        bfgManagerTest.Recorder recorder = new bfgManagerTest.Recorder();
        NSNotificationCenter.AddObserver(recorder, "record", bfgPurchase.NOTIFICATION_PURCHASE_STARTED, null);
        NSNotificationCenter.AddObserver(recorder, "record", "BFG_NOTIFICATION_PLACEMENT_PAYLOAD", null);

        bfgPlacementsInternal.logPlacement("level_complete");
        SdkStartTest.waitFor(() -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().equals(bfgInterstitialActivity.class.getName()))
            {
                shadowOf(game).getNextStartedActivity();
            }
            return next != null && next.getComponent().getClassName().equals(bfgInterstitialActivity.class.getName());
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<bfgInterstitialActivity> controller = Robolectric.buildActivity(bfgInterstitialActivity.class, intent).setup();
        bfgInterstitialActivity activity = controller.get();
        SdkStartTest.waitFor(() -> hotspots(activity).size() == 2);
        assertTrue(scenarios.imagesServed().contains("offer_port.png"));

        // "more" leads to the coin pack overlay; it is tracked, so its transition is posted.
        hotspots(activity).get(1).performClick();
        Intent dispatch = shadowOf(activity).getNextStartedService();
        assertNotNull(dispatch);
        AtomicBoolean posted = new AtomicBoolean();
        new Thread(() -> {
            new bfgInterstitialManager.TransitionDispatchService().onHandleIntent(dispatch);
            posted.set(true);
        }).start();
        SdkStartTest.waitFor(posted::get);
        assertEquals(List.of("more"), scenarios.trackedTransitions());

        // "buy" starts the purchase of the pack's sku and hands the overlay's payload to the game.
        hotspots(activity).get(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(recorder.names.contains(bfgPurchase.NOTIFICATION_PURCHASE_STARTED));
        assertTrue(recorder.names.contains("BFG_NOTIFICATION_PLACEMENT_PAYLOAD"));
        assertTrue(activity.isFinishing());
        boolean clickTracked = false;
        for (String e : SdkStartTest.reported("interstitialTracking"))
        {
            clickTracked |= e.contains("hotspot_transition_id=buy-v1");
        }
        assertTrue(clickTracked);
        controller.destroy();
        NSNotificationCenter.RemoveObserver(recorder);
    }
}
