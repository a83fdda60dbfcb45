package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.ScenePackTestSupport;
import co.midalor.sdk.SocialTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Login → forgot password: the mail is requested and the sent panel shown; an unknown email refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveForgotPasswordSceneTest {

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void sendsTheResetMail() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        pack.account("ann@example.com", "secret1");
        new RaveLoginScene(pack.activity).show();
        pack.type("login-email-field", "ann@example.com");
        pack.tap("forgot-password-label");
        assertTrue(pack.top() instanceof RaveForgotPasswordScene);

        pack.type("login-email-field", "bob@example.com");
        pack.tap("send-email-button");
        pack.await(() -> pack.shown("secondary-email-error"));
        assertTrue(pack.accountService.resetMails().isEmpty());

        pack.type("login-email-field", "ann@example.com");
        pack.tap("send-email-button");
        pack.await(() -> pack.shown("email-sent-scene"));
        assertFalse(pack.shown("forgot-password-scene"));
        assertEquals(Arrays.asList("ann@example.com"), pack.accountService.resetMails());
    }

    @Test
    public void createAnAccountOpensSignUpBeforeAnyMailIsSent() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        new RaveForgotPasswordScene(pack.activity).show();
        pack.await(() -> pack.top() instanceof RaveForgotPasswordScene);
        pack.tap("forgot-sign-up-label");
        pack.await(() -> pack.top() instanceof RaveSignUpEmailScene);
    }
}
