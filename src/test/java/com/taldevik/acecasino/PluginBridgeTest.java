package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvator.cobra.Engine;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import casinoserver.CasinoServer;
import stubserver.StubHttpsServer;

/** The bridge's error answers, and the Loader, General and Share plugins through it. */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

    @Test
    public void wrongInputGetsTheBridgesErrors() {
        Launch.loggedIn();
        assertEquals(3, Engine.result(Engine.action("NoSuchPlugin", "start", "{}")).status);
        assertEquals("\"NoSuchPlugin\"", Engine.result(Engine.action("NoSuchPlugin", "start", "{}")).data);
        assertEquals(4, Engine.result(Engine.action("Share", "noSuchAction", "[]")).status);
        assertEquals(6, Engine.result(Engine.action("Share", "shareUrl", "[\"unterminated")).status);
        assertNull(Engine.function("NoSuchPlugin", "getConfig", "{}"));
    }

    @Test
    public void loaderGivesTheLoginsValuesAndTakesANewComboID() throws Exception {
        Main main = Launch.loggedIn().get();

        JSONObject data = new JSONObject(Engine.result(Engine.action("Loader", "getLoadData", "[]")).data);
        assertEquals(main.mComboID, data.getString("comboID"));
        assertEquals("casino.telvator.com", data.getString("serverUrl"));
        assertEquals("launchLobby", data.getJSONObject("loadData").getString("action"));
        assertEquals(CasinoServer.GAME_HOST, new JSONObject(Engine.function("Loader", "getServerData", "{}")).getString("host"));

        Engine.function("Loader", "updateComboID", "\"1.2.3\"");
        assertEquals("1.2.3", main.mComboID);
    }

    @Test
    public void generalDispatchesNativeActions() throws Exception {
        Main main = Launch.loggedIn().get();
        StubHttpsServer.get().route(CasinoServer.GAME_HOST, "/slots/alerts", ex -> StubHttpsServer.respond(ex, 200, "application/json",
            "{\"alerts\":[{\"type\":\"message\",\"text\":\"Welcome back\"},{\"type\":\"performAction\",\"action\":\"openURL\",\"data\":\"https://example.com/news\"}]}"));

        Engine.result(Engine.action("General", "dispatchNative",
            "[{\"action\":\"multipleAction\",\"data\":\"[{\\\"action\\\":\\\"performActionSAKit\\\",\\\"data\\\":\\\"{\\\\\\\"action\\\\\\\":\\\\\\\"openStore\\\\\\\",\\\\\\\"data\\\\\\\":\\\\\\\"coins\\\\\\\"}\\\"}]\"},"
            + "{\"action\":\"submit\",\"data\":\"{\\\"url\\\":\\\"https://casino.telvator.com/slots/alerts\\\"}\"}]"));

        assertTrue(Engine.await(() -> Engine.lastAction("genericMessage") != null, 10000));
        assertEquals("coins", Engine.lastAction("openStore")[1]);
        JSONObject message = new JSONObject(Engine.lastAction("genericMessage")[1]);
        assertEquals("Welcome back", message.getString("message"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        new File(main.getFilesDir(), "marker").createNewFile();
        Engine.result(Engine.action("General", "dispatchNative", "[{\"action\":\"clearDeviceCache\",\"data\":\"\"}]"));
        assertTrue(!new File(main.getFilesDir(), "SAResources/main.js").exists() && !new File(main.getFilesDir(), "marker").exists());
    }

    @Test
    public void generalDrivesTheLoadingScreenAndRestartLogsInAgain() throws Exception {
        Main main = Launch.loggedIn().get();
        Engine.result(Engine.action("General", "updateProgress", "75"));
        Engine.await(() -> false, 100);
        android.widget.ProgressBar bar = progressBar(main);
        assertEquals(75, bar.getProgress());

        Engine.result(Engine.action("General", "hideLoading", "[]"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(bar.getParent());

        String session = main.mLoginResponse.getString("sessionID");
        Engine.scripts.clear();
        Engine.result(Engine.action("General", "dispatchNative", "[{\"action\":\"restartApp\",\"data\":\"\"}]"));
        assertTrue(Engine.await(() -> !Engine.scripts.isEmpty() && main.mLoginResponse != null, 20000));
        assertTrue(!session.equals(main.mLoginResponse.getString("sessionID")));
        assertEquals(main.mLoginResponse.getString("characterID"), main.mComboID.split("\\.")[0]);
    }

    @Test
    public void shareStartsTheSendIntent() {
        Main main = Launch.loggedIn().get();
        assertEquals(1, Engine.result(Engine.action("Share", "shareUrl", "[\"https://casino.example/invite\"]")).status);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://casino.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static android.widget.ProgressBar progressBar(Main main) throws Exception {
        java.lang.reflect.Field f = Main.class.getDeclaredField("mProgressBar");
        f.setAccessible(true);
        return (android.widget.ProgressBar) f.get(main);
    }

    @Test
    public void generalStopsTrackingShowsTheDialogAndExits() throws Exception {
        Main main = Launch.loggedIn().get();
        Engine.result(Engine.action("General", "requestFocus", "{}"));
        Engine.function("General", "requestFocus", "{}");
        Engine.await(() -> false, 100);
        assertTrue(main.getGLSurfaceView().hasFocus());

        assertEquals(1, Engine.result(Engine.action("General", "stopTracking", "{}")).status);
        assertTrue(com.facebook.FacebookSdk.getLimitEventAndDataUsage(main));

        Engine.result(Engine.action("General", "showNoInternet", "{\"message\":\"Servers are busy\",\"action\":\"launchLobby\"}"));
        assertTrue(Engine.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Servers are busy", ((android.widget.TextView) dialog.findViewById(R.id.message)).getText().toString());

        Engine.result(Engine.action("General", "exitApplication", "{}"));
        assertTrue(Engine.await(main::isFinishing, 5000));
    }
}
