package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;

import com.telvator.cobra.Engine;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import casinoserver.CasinoServer;
import socialserver.SocialServer;

@RunWith(RobolectricTestRunner.class)
public class AdminScreenActivityTest {
    private static final String QA_SERVER = "casino.qa.casinostudio.example";

    @Before
    public void setUp() {
        Engine.reset();
        // Firebase starts with the process, through its init provider; the admin screen logs through Crashlytics
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.taldevik.acecasino.firebaseinitprovider");
    }

    @Test
    public void chosenServerReachesMainAndLockBundleSkipsTheDownload() throws Exception {
        CasinoServer server = CasinoServer.start().serveOn(QA_SERVER);
        SocialServer.start();
        AdminScreenActivity admin = Robolectric.buildActivity(AdminScreenActivity.class).setup().get();
        assertTrue("admin screen built", Engine.await(() -> admin.findViewById(R.id.serverSpinner) != null, 20000));

        Spinner spinner = admin.findViewById(R.id.serverSpinner);
        assertEquals("default", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        Engine.await(() -> false, 100);
        ((Switch) admin.findViewById(10000 + AdminScreenActivity.AdminScreenData.LOCK_BUNDLE_SWITCH.ordinal())).setChecked(true);
        admin.onConnectButtonPressed(null);

        Intent intent = shadowOf(admin).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertEquals(QA_SERVER, intent.getStringExtra(AdminScreenActivity.SERVER_ADDR));

        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        assertTrue("login done", Engine.await(() -> main.mLoginResponse != null && !Engine.scripts.isEmpty(), 20000));

        assertEquals("https://" + QA_SERVER + "/slots", main.mAppBaseURL);
        assertEquals(QA_SERVER, main.mServerURL);
        assertTrue(main.mAdminParams.getBoolean("lockBundle"));
        assertFalse(server.bundleHosts.contains(QA_SERVER));
        assertNotNull(main.mLoginResponse);
    }
}
