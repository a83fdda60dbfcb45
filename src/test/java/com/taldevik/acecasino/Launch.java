package com.taldevik.acecasino;

import static org.junit.Assert.assertTrue;

import com.telvator.cobra.Engine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import casinoserver.CasinoServer;
import leanplumserver.LeanplumServer;
import socialserver.SocialServer;

/** Starts Main against the stand-in casino server and waits until the game's script ran. */
final class Launch {
    private Launch() {
    }

    static ActivityController<Main> loggedIn() {
        Engine.reset();
        CasinoServer.start();
        SocialServer.start();
        LeanplumServer.start();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertTrue("logged in", Engine.await(() -> main.mLoginResponse != null && !Engine.scripts.isEmpty(), 20000));
        return controller;
    }
}
