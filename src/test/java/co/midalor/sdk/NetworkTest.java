package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import socialserver.SocialServer;

/** Without a network calls fail as such; when it returns, the network receiver starts the session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkTest {

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	private static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void callsFailWithNoNetworkAndTheSessionStartsWhenItReturns() {
		SocialServer server = SocialTestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		setConnected(false);
		// nothing answers on this port: every request fails to connect
		String config = "{\"RaveSettings.General.ApplicationID\": \"3f9a0c2e7b514d68a1e4c5b2d7f08e91\","
				+ " \"RaveSettings.General.ServerURL\": \"https://backend-api.example:9\"}";
		SocialTestSupport.Result start = new SocialTestSupport.Result();
		MidaLor.initializeRaveWithConfig(app, new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)), start);

		assertTrue(start.await() instanceof RaveNoNetworkException);
		assertTrue(MidaLor.isOfflineMode());
		SocialTestSupport.Result update = new SocialTestSupport.Result();
		MidaLor.usersManager.updateCurrent(update);
		assertTrue(update.await() instanceof RaveNoNetworkException);

		RaveSettings.set(RaveSettings.General.ServerURL, "https://backend-api.example");
		setConnected(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SocialTestSupport.await(() -> ((RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID() != null);

		assertNotNull(MidaLor.getCurrentUser());
		assertEquals(1, server.sessions.size());
	}
}
