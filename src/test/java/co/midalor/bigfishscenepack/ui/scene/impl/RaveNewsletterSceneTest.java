package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.ScenePackTestSupport;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SocialTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Locale;

/** Newsletter opt-in after sign-in; the newsletter sign-up variant (Canada: the box must be ticked). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveNewsletterSceneTest {

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void optInIsSentAndWelcomeFollows() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        pack.signIn("ann@example.com", "secret1");
        new RaveNewsletterOptInScene(pack.activity).show();

        pack.tap("newsletter-optin-button");

        pack.await(() -> pack.top() instanceof RaveWelcomeScene);
        final String hmid = MidaLor.getCurrentUser().getRaveId();
        pack.await(() -> pack.accountService.newsletterRequest(hmid) != null);
        JSONObject request = pack.accountService.newsletterRequest(hmid);
        assertTrue(request.getBoolean("subscribe"));
        assertEquals("FREE TO PLAY NEWSLETTER", request.getString("newsletter"));
    }

    @Test
    public void newsletterSignUpMakesTheAccountAndSendsTheResetMail() throws Exception {
        Locale.setDefault(Locale.CANADA);
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        new RaveSignUpEmailScene(pack.activity, null, true).show();
        assertTrue(pack.shown("newsletter-appearance"));
        pack.type("login-email-field", "dan@example.com");
        pack.tap("newsletter-checkbox");
        assertTrue(pack.shown("newsletter-checkbox-on"));

        pack.tap("signup-button-casl");

        pack.await(() -> pack.top() instanceof RaveWelcomeScene);
        assertTrue(pack.accountService.account("dan@example.com").optIn);
        assertEquals(Arrays.asList("dan@example.com"), pack.accountService.resetMails());
    }
}
