package co.midalor.bigfishscenepack.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import accountservice.AccountService;

/**
 * The account screens' client of the account service, against its stand-in: sign-up (a second one
 * for the same email refused with code "3"), sign-in (token, or the refused field's message),
 * password reset (mail sent, or the refusal's message).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SusiServerTest {

    private AccountService service;

    @Before
    public void setUp() {
        service = AccountService.start();
        service.reset();
    }

    private static List<NameValuePair> form(String... pairs) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return form;
    }

    private static SignUpResponse signUp(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("locale", "en_US")
                .put("newsletter", "FREE TO PLAY NEWSLETTER").put("pass", password).put("optIn", "no");
        return SusiServer.getInstance().post("/api/rave/signup", body, SignUpResponse.class);
    }

    private static SignInResponse signIn(String email, String password) throws Exception {
        return SusiServer.getInstance().postXml("/sallig/signin",
                form("email_login", email, "action", "login", "pass", password), SignInResponse.class);
    }

    @Test
    public void signUpThenSignIn_andTheirRefusals() throws Exception {
        SignUpResponse created = signUp("ann@example.com", "secret1");
        assertTrue(created.success);
        assertNull(created.errors);

        SignUpResponse again = signUp("Ann@example.com", "other12");
        assertFalse(again.success);
        assertEquals("3", again.errors.code);
        assertNotNull(again.errors.message);

        SignInResponse signedIn = signIn("ann@example.com", "secret1");
        assertTrue(signedIn.success);
        assertEquals("ann@example.com", signedIn.useremail);
        assertEquals(service.account("ann@example.com").token, signedIn.usertoken);

        SignInResponse wrongPassword = signIn("ann@example.com", "secret2");
        assertFalse(wrongPassword.success);
        assertNull(wrongPassword.usertoken);
        assertEquals(wrongPassword.pass.msg, wrongPassword.getValidationText());

        SignInResponse unknown = signIn("bob@example.com", "secret1");
        assertFalse(unknown.success);
        assertEquals(unknown.email_login.msg, unknown.getValidationText());
    }

    @Test
    public void forgotPassword_sendsTheMailOnlyForAnAccount() throws Exception {
        signUp("ann@example.com", "secret1");

        ForgotPasswordResponse sent = SusiServer.getInstance().postXml("/sallig/forgotpass",
                form("email_forgot", "ann@example.com", "action", "forgot_pass"), ForgotPasswordResponse.class);
        assertTrue(sent.success);
        assertEquals(1, service.resetMails().size());

        ForgotPasswordResponse unknown = SusiServer.getInstance().postXml("/sallig/forgotpass",
                form("email_forgot", "bob@example.com", "action", "forgot_pass"), ForgotPasswordResponse.class);
        assertFalse(unknown.success);
        assertNotNull(unknown.forgotPassword.msg);
        assertEquals(1, service.resetMails().size());
    }
}
