package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.Games;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.leanplum.Leanplum;
import com.leanplum.internal.LeanplumInternal;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.cobra.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import leanplumserver.LeanplumServer;

/** The plugins over outside SDKs, through Main and the bridge, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkPluginsTest {

    @Test
    public void crashlyticsAndFirebaseReachTheirServices() throws Exception {
        // normal permissions of the manifest, granted at install on a device; analytics records nothing without them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        Main main = Launch.loggedIn().get();
        String user = "{\"userId\":\"" + main.mLoginResponse.getString("characterID") + "\"}";
        assertTrue(Engine.await(() -> crashlyticsFile("user-data").contains(user), 10000));

        Engine.function("Crashlytics", "set", "{\"key\":\"table\",\"value\":\"blackjack\"}");
        Engine.function("Crashlytics", "log", "{\"line\":\"spin\"}");
        Engine.function("Crashlytics", "notify", "{\"context\":\"lobby\",\"message\":\"bad\",\"stack\":\"a@x.js\\nb@y.js\"}");
        assertTrue(Engine.await(() -> crashlyticsFile("keys").contains("\"table\":\"blackjack\""), 10000));
        assertTrue(Engine.await(() -> crashlyticsFile("userlog").contains("{\"line\":\"spin\"}")
            && crashlyticsFile("userlog").contains("lobby : bad : [a@x.js, b@y.js]"), 10000));
        try {
            Engine.function("Crashlytics", "crash", "{}");
            throw new AssertionError("crash did not crash");
        } catch (RuntimeException e) {
            assertEquals("Test Crash", e.getMessage());
        }

        // Crashlytics logs each analytics event as a breadcrumb; the analytics store keeps the user property
        Engine.function("Firebase", "logEvent", "{\"name\":\"level_up\",\"level\":\"7\"}");
        Engine.function("Firebase", "setUserProperty", "{\"name\":\"vip\",\"property\":\"gold\"}");
        assertTrue(Engine.await(() -> crashlyticsFile("userlog").matches("(?s).*\\$A\\$:\\{\"name\":\"level_up\",\"parameters\":\\{[^}]*\"level\":\"7\".*"), 10000));
        assertTrue(Engine.await(() -> analyticsStore().matches("(?s).*vip.*gold.*"), 10000));
        assertEquals("{}", Engine.function("Firebase", "getConfig", "{}"));
    }

    /** The session files of that name that Crashlytics wrote (keys, user-data, userlog), as text. */
    private static String crashlyticsFile(String name) {
        Path dir = FirebaseApp.getInstance().getApplicationContext().getFilesDir().toPath().resolve(".crashlytics.v3");
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().equals(name))::iterator) {
                text.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            return "";
        }
        return text.toString();
    }

    /** What Firebase Analytics keeps on a device without Play services (its local store), as text. */
    private static String analyticsStore() {
        File file = FirebaseApp.getInstance().getApplicationContext().getDatabasePath("google_app_measurement_local.db");
        StringBuilder text = new StringBuilder();
        if (!file.exists()) return "";
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT entry FROM messages", null)) {
            while (rows.moveToNext()) {
                text.append(new String(rows.getBlob(0), StandardCharsets.ISO_8859_1)).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    public void leanplumStartsAtLoginAndAnswersWithTheVariables() throws Exception {
        // Leanplum as in a new process (an earlier test's Main of this sandbox may have started it)
        LeanplumInternal.setCalledStart(false);
        LeanplumInternal.setHasStarted(false);
        Main main = Launch.loggedIn().get();
        Engine.function("Leanplum", "createVariables", "{\"bonusMultiplier\":\"double\",\"showSale\":\"boolean\",\"theme\":\"string\",\"odd\":\"date\"}");
        assertTrue(new JSONObject(Engine.result(Engine.action("Leanplum", "start", "{}")).data).getBoolean("success"));
        assertEquals(main.mLoginResponse.getString("characterID"), Leanplum.getUserId());

        Engine.function("Leanplum", "logEvent", "{\"name\":\"purchase\",\"sku\":\"coins\"}");
        Engine.function("Leanplum", "setUserAttribute", "{\"name\":\"tier\",\"property\":\"gold\"}");
        // the content update sends what the SDK queued and brings the service's values: variables
        // defined after the start get theirs, or their defaults, when the values it brings changed
        LeanplumServer server = LeanplumServer.start();
        server.vars.put("theme", "neon");
        Engine.Result updated = Engine.result(Engine.action("Leanplum", "forceContentUpdate", "{}"));
        assertEquals(1, updated.status);
        JSONObject values = new JSONObject(updated.data);
        assertEquals(0.0, values.getDouble("bonusMultiplier"), 0);
        assertFalse(values.getBoolean("showSale"));
        assertEquals("neon", values.getString("theme"));
        assertFalse(values.has("odd"));
        assertEquals(updated.data, Engine.function("Leanplum", "getConfig", "{}"));
        assertEquals("purchase", server.last("track").getString("event"));
        assertEquals("coins", new JSONObject(server.last("track").getString("params")).getString("sku"));
        assertEquals("gold", new JSONObject(server.last("setUserAttributes").getString("userAttributes")).getString("tier"));
    }

    @Test
    public void facebookRefusesUntilTheUserSignsIn() throws Exception {
        Main main = Launch.loggedIn().get();
        // granted at install on a device (a normal permission of the manifest)
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Engine.function("Facebook", "logout", "{}");
        String login = Engine.action("Facebook", "login", "[\"public_profile\"]");
        LoginClient.Request request = loginRequest(main);
        answerFacebookScreen(main, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
            LoginClient.Result.createErrorResult(request, "User declined", null)));
        assertEquals(2, Engine.result(login).status);
        assertNull(Engine.function("Facebook", "getCurrentAccessToken", "{}"));

        login = Engine.action("Facebook", "login", "[\"public_profile\",\"user_friends\"]");
        request = loginRequest(main);
        java.util.List<String> asked = java.util.List.of("public_profile", "user_friends");
        assertTrue(request.getPermissions().containsAll(asked));
        AccessToken signedIn = new AccessToken("token-42", request.getApplicationId(), "fb-42", asked,
            null, null, null, null, null, null);
        answerFacebookScreen(main, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
            LoginClient.Result.createTokenResult(request, signedIn)));
        assertEquals("{\"resultCode\":\"success\"}", Engine.result(login).data);
        JSONObject token = new JSONObject(Engine.function("Facebook", "getCurrentAccessToken", "{}"));
        assertEquals("fb-42", token.getString("userID"));
        assertEquals("token-42", token.getString("tokenString"));
        assertEquals(2, token.getJSONArray("permissions").length());

        String invite = Engine.action("Facebook", "showGameInviteRequest", "[{\"message\":\"Play!\",\"recipients\":[\"7\"]}]");
        Bundle sent = new Bundle();
        sent.putString("request", "req-1");
        sent.putString("to[0]", "7");
        Intent dialog = facebookScreen(main);
        answerFacebookScreen(main, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, sent, null));
        JSONObject results = new JSONObject(Engine.result(invite).data).getJSONObject("results");
        assertEquals("req-1", results.getString("requestID"));
        assertEquals("[7]", results.getString("requestRecipients"));

        Engine.function("Facebook", "logout", "{}");
        assertNull(AccessToken.getCurrentAccessToken());
        assertNotNull(new JSONObject(Engine.function("Facebook", "getLinks", "{}")));
    }

    /** The intent of the Facebook screen the plugin started (under Robolectric no screen runs). */
    private static Intent facebookScreen(Main main) {
        Engine.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static LoginClient.Request loginRequest(Main main) {
        return facebookScreen(main).getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    /** Plays the Facebook screen's part: hands its result back to Main. */
    private static void answerFacebookScreen(Main main, int resultCode, Intent data) {
        Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(screen, resultCode, data);
    }

    @Test
    public void supersonicHasNoAdUntilOneIsLoadedAndForwardsTheAdEvents() throws Exception {
        Main main = Launch.loggedIn().get();
        assertEquals("false", Engine.function("Supersonic", "isRewardedVideoAvailable", "{}"));
        Engine.function("Supersonic", "loadInterstitial", "{}");
        assertTrue(Engine.await(() -> Engine.lastAction("Supersonic_onInterstitialLoadFailed") != null, 5000));

        IronSource.loadAdForTest(true, new Placement("DailyBonus", "coins", 500));
        assertEquals("true", Engine.function("Supersonic", "isRewardedVideoAvailable", "{}"));
        assertEquals("{\"placementName\":\"DailyBonus\",\"rewardName\":\"coins\",\"rewardAmount\":500}",
            Engine.function("Supersonic", "getRewardedVideoPlacementInfo", "\"DailyBonus\""));
        Engine.function("Supersonic", "showRewardedVideo", "\"DailyBonus\"");
        assertTrue(Engine.await(() -> Engine.lastAction("Supersonic_onRewardedVideoAdRewarded") != null, 5000));
        assertEquals(500, new JSONObject(Engine.lastAction("Supersonic_onRewardedVideoAdRewarded")[1]).getInt("rewardAmount"));
        assertTrue(Engine.await(() -> "false".equals(Engine.lastAction("Supersonic_onVideoAvailabilityChanged")[1]), 5000));
        Engine.function("Supersonic", "loadInterstitial", "{}");
        Engine.function("Supersonic", "showInterstitial", "\"Lobby\"");
        assertTrue(Engine.await(() -> Engine.lastAction("Supersonic_onInterstitialClose") != null, 5000));
    }

    @Test
    public void googlePlayIsSignedOutUntilTheUserSignsInThenUnlocksAchievements() throws Exception {
        Main main = Launch.loggedIn().get();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        assertEquals("\"\"", Engine.result(Engine.action("GooglePlayServices", "isSignedIn", "[]")).data);
        assertEquals(1, Engine.result(Engine.action("GooglePlayServices", "initalize", "[{\"award_name\":\"firstWin\",\"google_key\":\"CgkI-first\"}]")).status);
        // the user dismisses the sign-in screen that the game's call opened: the call ends with an error
        String dismissed = Engine.action("GooglePlayServices", "signIn", "[]");
        Engine.await(() -> false, 100);
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, Engine.result(dismissed).status);

        GoogleSignIn.signInForTest(new GoogleSignInAccount("g-1", "Ace Player"));
        assertEquals(1, Engine.result(Engine.action("GooglePlayServices", "signIn", "[]")).status);
        assertEquals("\"Ace Player\"", Engine.result(Engine.action("GooglePlayServices", "isSignedIn", "[]")).data);
        Engine.action("GooglePlayServices", "unlockAchievement", "[\"firstWin\"]");
        Engine.action("GooglePlayServices", "unlockAchievement", "[\"unknown\"]");
        assertEquals(java.util.Set.of("CgkI-first"), Games.unlocked.get("g-1"));
        Engine.action("GooglePlayServices", "viewAchievements", "[]");
        Engine.await(() -> false, 100);
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        assertEquals("\"success\"", Engine.result(Engine.action("GooglePlayServices", "signOut", "[]")).data);
        assertTrue(Engine.await(() -> Engine.lastAction("onGooglePlayDisconnect") != null, 5000));
        assertEquals("\"\"", Engine.result(Engine.action("GooglePlayServices", "isSignedIn", "[]")).data);
    }

    @Test
    public void bigFishSdkTakesZendeskDataAndHandsOnTheDeepLink() throws Exception {
        Main main = Launch.loggedIn().get();
        Engine.action("BigFishSDK", "setZendeskData", "{\"360001\":\"gold\"}");
        Engine.await(() -> !bfgGameReporting.sharedInstance().getCustomData().isEmpty(), 5000);
        assertEquals("gold", bfgGameReporting.sharedInstance().getCustomData().get(360001L));

        String waiting = Engine.action("BigFishSDK", "getDeepLink", "[]");
        Map<String, String> conversion = new HashMap<>();
        conversion.put("campaign", "spring");
        main.onDeepLinkReceived("casino://bonus", conversion, null);
        JSONObject link = new JSONObject(Engine.result(waiting).data);
        assertEquals("casino://bonus", link.getString("deepLink"));
        assertEquals("spring", link.getJSONObject("conversionData").getString("campaign"));
        // An attribution failure comes as an event with its error and no link or conversion data.
        waiting = Engine.action("BigFishSDK", "getDeepLink", "[]");
        main.onDeepLinkReceived(null, null, "no network");
        JSONObject failure = new JSONObject(Engine.result(waiting).data);
        assertEquals("no network", failure.getString("error"));
        assertFalse(failure.has("conversionData"));

        Engine.action("BigFishSDK", "showHelpCenter", "[]");
        Intent help = shadowOf(main).getNextStartedActivity();
        assertNotNull(help);
        assertEquals("com.telvator.bfglib.zendesk.ZendeskLandingActivity", help.getComponent().getClassName());
    }
}
