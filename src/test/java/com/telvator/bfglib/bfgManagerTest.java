package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class bfgManagerTest
{
    public static class Recorder
    {
        public final List<String> names = new ArrayList<>();

        public void record(NSNotification notification)
        {
            names.add(notification.getName());
        }
    }

    @Test
    public void lifecyclePostsActivityAndSessionNotifications() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        bfgManager.initializeWithActivity(activity, null);
        bfgManager.pauseApp();
        Recorder recorder = new Recorder();
        for (String name : new String[]{"bfg_activity_resume", "bfg_app_resume", "bfg_session_start", "bfg_activity_pause", "bfg_app_pause"})
        {
            NSNotificationCenter.defaultCenter().addObserver(recorder, "record", name, null);
        }
        bfgManager.activityCreated(activity);
        bfgManager.start(activity);
        bfgManager.resume(activity);
        // A cold start's session start comes once the init thread has registered the SDK's parts.
        SdkStartTest.waitFor(() -> recorder.names.contains("bfg_session_start"));
        bfgManager.pause(activity);
        bfgManager.stop(activity);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("bfg_activity_resume", "bfg_app_resume", "bfg_session_start", "bfg_activity_pause", "bfg_app_pause"), recorder.names);
        assertTrue(bfgSettings.getString("session_id", "").length() > 0);
        bfgManager.activityFinished(activity);
        NSNotificationCenter.RemoveObserver(recorder);
    }

    @Test
    public void raveListenersAnswerOnceTheIdIsKnown()
    {
        List<String> answers = new ArrayList<>();
        bfgRave rave = new bfgRave();
        rave.listenForRaveReady(answers::add);
        assertTrue(answers.isEmpty());

        rave.raveReady("rave-1");
        rave.listenForRaveReady(answers::add);

        assertEquals(List.of("rave-1", "rave-1"), answers);
    }
}
