package co.midalor.bigfishscenepack.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.SocialTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import accountservice.AccountService;

/**
 * The account screens' calls as SusiAPI packs them: sign-up with the user's locale and opt-in
 * ("yes"/"no").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SusiAPITest {

    private AccountService service;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.CANADA);
        SocialTestSupport.server();
        // waits for the first (guest) session too: its answer must not land in the next test
        SocialTestSupport.Result started = new SocialTestSupport.Result();
        BigFishScenePack.initializeScenePackWithConfig(org.robolectric.RuntimeEnvironment.getApplication(), null, started);
        assertNull(started.await());
        service = AccountService.start();
        service.reset();
    }

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    private SignUpResponse signUp(String email, boolean optIn) {
        final List<SignUpResponse> answers = new ArrayList<SignUpResponse>();
        SusiAPI.getInstance().signUp(email, "secret1", optIn, new SignUpListener() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException error) {
                answers.add(response);
            }
        });
        SocialTestSupport.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void signUpSendsLocaleAndOptIn() {
        assertTrue(signUp("ann@example.com", true).success);
        assertEquals("en_CA", service.account("ann@example.com").locale);
        assertTrue(service.account("ann@example.com").optIn);

        assertTrue(signUp("bob@example.com", false).success);
        assertFalse(service.account("bob@example.com").optIn);
    }

    @Test
    public void aPasswordOutsideLatin1SignsUpAndSignsIn() {
        final List<Object> answers = new ArrayList<Object>();
        SusiAPI.getInstance().signUp("zoe@example.com", "пароль12", false, new SignUpListener() {
            @Override
            public void onResponse(SignUpResponse response, SocketTimeoutException error) {
                answers.add(response);
            }
        });
        SocialTestSupport.await(() -> answers.size() == 1);
        assertTrue(((SignUpResponse) answers.get(0)).success);
        assertEquals("пароль12", service.account("zoe@example.com").password);

        SusiAPI.getInstance().signIn("zoe@example.com", "пароль12", new SignInListener() {
            @Override
            public void onResponse(SignInResponse response, SocketTimeoutException error) {
                answers.add(response);
            }
        });
        SocialTestSupport.await(() -> answers.size() == 2);
        assertTrue(((SignInResponse) answers.get(1)).success);
    }
}
