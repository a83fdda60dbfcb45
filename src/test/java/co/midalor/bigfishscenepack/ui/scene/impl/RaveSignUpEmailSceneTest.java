package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import java.util.Calendar;
import java.util.Locale;

/** Sign up (US: birth year picked first) → welcome, then sign out and in again; an existing account refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveSignUpEmailSceneTest {

    private ScenePackTestSupport pack;

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void signUpWithBirthYearToWelcome() throws Exception {
        Locale.setDefault(Locale.US);
        pack = new ScenePackTestSupport().start();
        new RaveAuthHomeScene(pack.activity).show();
        pack.tap("register-button-google-enabled");
        assertTrue(pack.top() instanceof RaveSignUpEmailScene);
        assertTrue(pack.shown("coppa-appearance"));
        pack.type("login-email-field", "cat@example.com");
        pack.type("login-password-field", "meow123");

        pack.tap("year-of-birth-label");
        assertTrue(pack.top() instanceof RaveYearPickerScene);
        for (int i = 0; i < 20; i++) {
            pack.tap("year-down-button");
        }
        pack.tap("year-done-button");
        assertTrue(pack.top() instanceof RaveSignUpEmailScene);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 20);
        assertEquals(year, ((android.widget.TextView) pack.top().findViewByXMLId("year-of-birth-label")).getText().toString());

        pack.tap("signup-button-coppa");
        pack.await(() -> pack.top() instanceof RaveWelcomeScene);
        assertNotNull(pack.accountService.account("cat@example.com"));
        assertTrue(MidaLor.isAuthenticated());
        assertTrue(pack.shown("sign-up-successful"));
        assertEquals("cat", welcomeName());

        // signed out, the new account signs in with its email and password
        pack.top().dismissAll();
        pack.await(() -> pack.top() == null);
        new RaveSignOutScene(pack.activity).show();
        pack.tap("sign-out-button");
        pack.await(() -> !MidaLor.isAuthenticated() && pack.top() == null);
        int signIns = pack.accountService.signIns();
        new RaveLoginScene(pack.activity).show();
        pack.type("login-email-field", "cat@example.com");
        pack.type("login-password-field", "meow123");
        pack.tap("sign-in-button");
        pack.await(() -> pack.top() instanceof RaveWelcomeScene || pack.shown("secondary-email-error"));
        assertEquals(signIns + 1, pack.accountService.signIns());
        assertEquals("cat", welcomeName());
        assertEquals("cat@example.com", MidaLor.getCurrentUser().getEmail());
    }

    /** The name the welcome scene greets the player with, once it has shown it. */
    private String welcomeName() {
        final android.widget.TextView label = (android.widget.TextView) pack.top().findViewByXMLId("user-id-label");
        pack.await(() -> label.getText().length() > 0);
        return label.getText().toString();
    }

    @Test
    public void existingAccountRefused() throws Exception {
        Locale.setDefault(Locale.UK);
        pack = new ScenePackTestSupport().start();
        pack.account("ann@example.com", "secret1");
        new RaveSignUpEmailScene(pack.activity, null).show();
        pack.type("login-email-field", "ann@example.com");
        pack.type("login-password-field", "other12");

        pack.tap("signup-button");

        pack.await(() -> pack.shown("secondary-email-error"));
        assertFalse(MidaLor.isAuthenticated());
        assertEquals("secret1", pack.accountService.account("ann@example.com").password);
        assertEquals("This email address is already in use.", errorText());

        // the newsletter sign-up refuses it the same way
        pack.top().dismissAll();
        pack.await(() -> pack.top() == null);
        new RaveSignUpEmailScene(pack.activity, null, true).show();
        pack.type("login-email-field", "ann@example.com");
        pack.tap("signup-button");
        pack.await(() -> pack.shown("secondary-email-error"));
        assertEquals("This email address is already in use.", errorText());
    }

    private String errorText() {
        return ((android.widget.TextView) pack.top().findViewByXMLId("secondary-email-error")).getText().toString();
    }
}
