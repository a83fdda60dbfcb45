package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.shadows.ShadowAlertDialog;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.cobra.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import casinoserver.CasinoServer;
import socialserver.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    private CasinoServer server;
    private ActivityController<Main> controller;

    @Before
    public void setUp() {
        Engine.reset();
        server = CasinoServer.start();
        SocialServer.start();
    }

    @After
    public void tearDown() {
        CasinoServer.start();
    }

    @Test
    public void launchDownloadsTheBundleLogsInAndRunsMainJs() throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        File mainJs = new File(main.getFilesDir(), "SAResources/main.js");

        assertTrue("main.js reached the engine", Engine.await(() -> Engine.scripts.contains(mainJs.getPath()), 20000));
        assertEquals(CasinoServer.MAIN_JS.trim(), new String(Files.readAllBytes(mainJs.toPath()), "UTF-8").trim());
        assertEquals("https://casino.telvator.com/slots", main.mAppBaseURL);
        assertEquals("launchLobby", main.mLaunchAction);
        String characterID = main.mLoginResponse.getString("characterID");
        assertTrue(main.mComboID.startsWith(characterID + "."));
        assertTrue(main.mComboID.endsWith("." + main.mLoginResponse.getString("sessionID")));
        assertEquals(characterID, server.characters().get(main.mLoginResponse.getString("privateID")).getString("characterID"));
        assertTrue(server.bundlesServed.get() >= 1);

        // The launch started the social SDK; once its guest session is up, the next launch's
        // login carries the RAVE id.
        assertTrue("RAVE ready", Engine.await(() -> bfgRave.sharedInstance().isRaveInitialized(), 20000));
        Engine.reset();
        Robolectric.buildActivity(Main.class).setup();
        assertTrue("logged in again", Engine.await(() -> !Engine.scripts.isEmpty(), 20000));
        String raveID = server.logins.get(server.logins.size() - 1).getString("raveID");
        assertEquals(bfgRave.sharedInstance().currentRaveId(), raveID);
        assertTrue(SocialServer.start().users.containsKey(raveID));
    }

    @Test
    public void serverDownShowsLostConnectionAndRetryLogsInOnceItIsBack() throws Exception {
        server.stop();
        controller = Robolectric.buildActivity(Main.class).setup();

        assertTrue("dialog shown", Engine.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lost Connection", shadowOf(dialog).getTitle().toString());
        assertEquals("Please check your internet connection and then tap 'Retry'!",
            ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(controller.get().mLoginResponse);

        CasinoServer.start();
        int restarts = Cocos2dxHelper.restarts.get();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        assertTrue("logged in", Engine.await(() -> controller.get().mLoginResponse != null, 20000));
        assertTrue(Cocos2dxHelper.restarts.get() > restarts);
        assertNotNull(Engine.lastAction("cleanupToHide"));
    }
}
