package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.SocialTestSupport;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import accountservice.AccountService;
import socialserver.SocialServer;

/**
 * Login with a studio account ("BigFish"): the plugin asks the scene's authenticator (here one that
 * signs in to the account service as the login scene does) only when it holds no token, and the
 * social SDK opens a session for the token it gets; a refused sign-in fails the login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BFIDConnectPluginTest {

    private SocialServer socialServer;
    private BFIDConnectPlugin plugin;
    private String password;
    private int asked;

    @Before
    public void setUp() throws Exception {
        socialServer = SocialTestSupport.server();
        assertNull(SocialTestSupport.initialize());
        AccountService.start().reset();
        JSONObject signUp = new JSONObject().put("email", "ann@example.com").put("locale", "en_US")
                .put("newsletter", "FREE TO PLAY NEWSLETTER").put("pass", "secret1").put("optIn", "no");
        assertTrue(SusiServer.getInstance().post("/api/rave/signup", signUp, SignUpResponse.class).success);

        plugin = new BFIDConnectPlugin();
        MidaLor.authenticationManager.registerConnectPlugin(plugin);
        plugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
            @Override
            public void authenticate(ResultHandler handler) {
                asked++;
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                form.add(new BasicNameValuePair("email_login", "ann@example.com"));
                form.add(new BasicNameValuePair("action", "login"));
                form.add(new BasicNameValuePair("pass", password));
                try {
                    SignInResponse response = SusiServer.getInstance().postXml("/sallig/signin", form, SignInResponse.class);
                    if (response.success) {
                        handler.onAuthenticated(response.usertoken, response.useremail, response.username);
                    } else {
                        handler.onFailed(response.getValidationText());
                    }
                } catch (Exception e) {
                    handler.onFailed(e.getMessage());
                }
            }
        });
    }

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    private RaveException login() throws Exception {
        SocialTestSupport.Result result = new SocialTestSupport.Result();
        MidaLor.authenticationManager.loginWith("BigFish", result);
        return result.await();
    }

    @Test
    public void signedInAccountGetsASessionAndIsRemembered() throws Exception {
        password = "secret1";

        assertNull(login());

        String token = AccountService.start().account("ann@example.com").token;
        assertEquals(token, plugin.getCurrentToken());
        assertFalse(MidaLor.getCurrentUser().isGuest());
        assertEquals(token, socialServer.users.get(MidaLor.getCurrentUser().getRaveId()).getString("bigfish_uid"));
        assertEquals("ann@example.com", BFIDConnectPlugin.getLastUsedEmailAddress());
        assertEquals(1, asked);

        // a held token is used again; once dropped, the authenticator is asked again
        assertNull(login());
        assertEquals(1, asked);
        plugin.cacheToken(null);
        assertNull(login());
        assertEquals(2, asked);
    }

    @Test
    public void refusedSignInFailsTheLogin() throws Exception {
        password = "wrong12";

        RaveException error = login();

        assertNotNull(error);
        assertEquals("The password is incorrect.", error.getMessage());
        assertNull(plugin.getCurrentToken());
        assertNull(BFIDConnectPlugin.getLastUsedEmailAddress());
    }
}
