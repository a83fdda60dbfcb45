package com.telvator.bfglib.bfgAuthFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import com.telvator.bfglib.SdkStartTest;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WelcomeToastTest
{
    @Test
    public void aSignedInPlayerIsWelcomedAfterTheGameIsIdle() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.initializeWithActivity(game, null);
        bfgManager.resume(game);

        bfgRave.sharedInstance().currentUserChanged("rave-guest", false, false);
        WelcomeToast.showIfLoggedIn(game);
        Thread.sleep(2500);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());

        bfgRave.sharedInstance().currentUserChanged("rave-player", true, false);
        WelcomeToast.showIfLoggedIn(game);
        SdkStartTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
    }
}
