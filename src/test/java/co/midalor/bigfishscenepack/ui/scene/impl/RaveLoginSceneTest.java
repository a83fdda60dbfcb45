package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.ScenePackTestSupport;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SocialTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Auth home → sign in with email and password → welcome. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveLoginSceneTest {

    private ScenePackTestSupport pack;

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void authHomeToLoginToWelcome() throws Exception {
        pack = new ScenePackTestSupport().start();
        pack.account("ann@example.com", "secret1");
        new RaveAuthHomeScene(pack.activity).show();

        pack.tap("existing-account-button-google-enabled");
        assertTrue(pack.top() instanceof RaveLoginScene);
        pack.type("login-email-field", "ann@example.com");
        pack.type("login-password-field", "secret1");
        pack.tap("sign-in-button");

        pack.await(() -> pack.top() instanceof RaveWelcomeScene);
        assertTrue(MidaLor.isAuthenticated());
    }

    private String latestDialogText() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        android.widget.TextView text = (android.widget.TextView) org.robolectric.Shadows.shadowOf(dialog).getView();
        return text.getText().toString();
    }

    @Test
    public void refusedSignIns() throws Exception {
        pack = new ScenePackTestSupport().start();
        pack.account("ann@example.com", "secret1");
        new RaveLoginScene(pack.activity).show();

        // refused before any call
        pack.type("login-email-field", "ann@example");
        pack.type("login-password-field", "1234");
        pack.tap("sign-in-button");
        assertTrue(pack.shown("primary-email-error"));
        assertTrue(pack.shown("primary-password-error"));
        assertEquals(0, pack.accountService.signIns());

        pack.type("login-email-field", "ann@example.com");
        pack.type("login-password-field", "secret2");
        pack.tap("sign-in-button");
        pack.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("The password is incorrect.", latestDialogText());
        assertFalse(MidaLor.isAuthenticated());

        pack.type("login-email-field", "bob@example.com");
        pack.type("login-password-field", "secret1");
        pack.tap("sign-in-button");
        pack.await(() -> pack.shown("secondary-email-error"));
        assertFalse(MidaLor.isAuthenticated());
    }
}
