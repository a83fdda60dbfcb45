package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InstallReceiverTest {
    @Test
    public void storesTheInstallReferrer() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail");
        new InstallReceiver().onReceive(app, intent);
        assertEquals("utm_source=mail", app.getSharedPreferences("AceCasino", Context.MODE_PRIVATE).getString("referrer", null));

        new InstallReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("null_referrer", app.getSharedPreferences("AceCasino", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
