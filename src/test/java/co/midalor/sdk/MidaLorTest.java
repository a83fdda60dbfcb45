package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.User;
import socialserver.SocialServer;

/** Start of the social SDK: settings from config.json, a guest session, the cached current user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MidaLorTest {

	private SocialServer server;

	@Before
	public void setUp() {
		server = SocialTestSupport.server();
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void initialiseStartsAGuestSessionAndCachesTheUser() throws Exception {
		assertNull(SocialTestSupport.initialize());

		assertTrue(MidaLor.isInitialized());
		assertFalse(MidaLor.isAuthenticated());
		assertTrue(MidaLor.isLoggedInAsGuest());
		RaveUser user = MidaLor.getCurrentUser();
		assertNotNull(user);
		assertEquals(1, server.sessions.size());
		User cached = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(user.getRaveId());
		assertEquals(server.sessions.values().iterator().next(), cached.getUuid());
	}

	@Test
	public void aServerUrlThatIsNotHttpsIsRefused() {
		String config = "{\"RaveSettings.General.ApplicationID\": \"3f9a0c2e7b514d68a1e4c5b2d7f08e91\","
				+ " \"RaveSettings.General.ServerURL\": \"http://backend-api.example\"}";
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.initializeRaveWithConfig(RuntimeEnvironment.getApplication(),
				new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), result);

		assertTrue(result.isDone());
		assertTrue(result.await().getCause() instanceof RaveSettings.RaveSettingException);
		assertFalse(RaveSystemManager.isInitializedInternal());
		assertTrue(server.sessions.isEmpty());
		// the host's activity stops with the SDK not started: nothing to stop
		MidaLor.onStop();
	}
}
