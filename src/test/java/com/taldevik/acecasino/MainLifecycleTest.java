package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.telvator.cobra.Engine;
import com.telvator.cobra.NativePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import casinoserver.CasinoServer;
import socialserver.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class MainLifecycleTest {

    @Before
    public void setUp() {
        Engine.reset();
        CasinoServer.start();
        SocialServer.start();
    }

    @Test
    public void firstBackShowsTheToastAndASecondWithinTheTimeExits() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        main.onBackPressed();
        assertEquals("Press 'Back' again to exit...", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A press after 3.5 s counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Receives the SDK's notifications by name. */
    public static class SdkRecorder {
        final List<String> names = new ArrayList<>();

        public void record(com.telvator.bfglib.NSNotification notification) {
            names.add(notification.getName());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lifecycleCallsReachEveryPluginAndTheSdk() throws Exception {
        SdkRecorder sdk = new SdkRecorder();
        for (String name : new String[] {"bfg_activity_resume", "bfg_activity_pause"}) {
            com.telvator.bfglib.NSNotificationCenter.defaultCenter().addObserver(sdk, "record", name, null);
        }
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Field field = Main.class.getDeclaredField("mPlugins");
        field.setAccessible(true);
        Map<String, NativePlugin> plugins = (Map<String, NativePlugin>) field.get(controller.get());
        assertEquals(14, plugins.size());
        final List<String> calls = new ArrayList<>();
        plugins.put("Recorder", new NativePlugin(controller.get()) {
            public void onStart() { calls.add("start"); }
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onStop() { calls.add("stop"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onNewIntent(Intent intent) { calls.add("newIntent"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        });

        controller.pause().stop().start().resume().newIntent(new Intent());
        controller.get().onActivityResult(7, 0, null);
        controller.pause().stop().destroy();

        assertTrue(calls.toString(), calls.containsAll(List.of("pause", "stop", "start", "resume", "newIntent", "result 7", "destroy")));
        Engine.await(() -> false, 100);
        com.telvator.bfglib.NSNotificationCenter.RemoveObserver(sdk);
        assertTrue(sdk.names.toString(), sdk.names.containsAll(List.of("bfg_activity_resume", "bfg_activity_pause")));
    }
}
