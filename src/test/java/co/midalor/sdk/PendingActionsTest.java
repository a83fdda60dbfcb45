package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveUserImpl;
import co.midalor.sdk.internal.net.action.v2.pending.PendingActionsSendingService;
import socialserver.SocialServer;

/** An action that could not reach the server is sent again when the network returns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PendingActionsTest {

	private SocialServer server;

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		assertNull(SocialTestSupport.initialize());
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void anUnsentUserUpdateIsSentWhenTheNetworkReturns() throws Exception {
		String me = MidaLor.getCurrentUser().getRaveId();
		((RaveUserImpl) MidaLor.usersManager.getCurrent()).getDaoUser().setDisplayName("Offline Name");
		server.dropConnections = true;
		SocialTestSupport.Result push = new SocialTestSupport.Result();
		MidaLor.usersManager.pushCurrent(push);
		assertNotNull(push.await());

		server.dropConnections = false;
		SocialTestSupport.Result back = new SocialTestSupport.Result();
		((RaveCoreAuthentication) MidaLor.authenticationManager).didNetworkChange(back);
		assertNull(back.await());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PendingActionsSendingService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(PendingActionsSendingService.class, started).create().startCommand(0, 1);

		SocialTestSupport.await(() -> "Offline Name".equals(server.users.get(me).optString("display_name")));
	}
}
