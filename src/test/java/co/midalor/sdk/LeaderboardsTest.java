package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import co.midalor.sdk.core.RaveLeaderboardsRequest;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import socialserver.SocialServer;

/** Leaderboards: fetch, submit (online and offline), scores with positions and adjacency. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LeaderboardsTest {

	private SocialServer server;
	private String me;
	private String first;
	private String third;

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		server.addLeaderboard("coins", "Coins", false);
		first = server.addAccount("first@mail.example", null, "First");
		third = server.addAccount("third@mail.example", null, "Third");
		server.addScore("coins", first, 500);
		server.addScore("coins", third, 300);
		assertNull(SocialTestSupport.initialize());
		MidaLor.authenticationManager.registerConnectPlugin(new TokenConnectPlugin("player@mail.example"));
		SocialTestSupport.Result login = new SocialTestSupport.Result();
		MidaLor.loginWith("Email", login);
		assertNull(login.await());
		me = MidaLor.getCurrentUser().getRaveId();
		SocialTestSupport.Result update = new SocialTestSupport.Result();
		MidaLor.leaderboardsManager.updateLeaderboards(update);
		assertNull(update.await());
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	private List<RaveScore> scores(RaveLeaderboardsRequest request) {
		SocialTestSupport.Result fetched = new SocialTestSupport.Result();
		MidaLor.leaderboardsManager.getLeaderboardScores(request.listener(fetched));
		assertNull(fetched.await());
		return MidaLor.leaderboardsManager.getLeaderboardScores(request.listener(null));
	}

	@Test
	public void aSubmittedScoreTakesItsPlaceAmongTheOthers() {
		assertEquals("Coins", MidaLor.leaderboardsManager.getLeaderboard("coins").getName());
		SocialTestSupport.Result submit = new SocialTestSupport.Result();

		MidaLor.leaderboardsManager.submitScore("coins", 400, submit);

		assertNull(submit.await());
		assertEquals(Integer.valueOf(400), MidaLor.leaderboardsManager.getHighScore("coins"));
		SocialTestSupport.Result update = new SocialTestSupport.Result();
		MidaLor.leaderboardsManager.updateLeaderboard("coins", update);
		assertNull(update.await());
		assertEquals(Integer.valueOf(2), MidaLor.leaderboardsManager.getGlobalPosition("coins"));

		List<RaveScore> page = scores(new RaveLeaderboardsRequest("coins").page(1, 10));
		assertEquals(3, page.size());
		assertEquals(first, page.get(0).getUserRaveId());
		assertEquals(me, page.get(1).getUserRaveId());
		assertEquals(2, page.get(1).getPosition());
		assertEquals(400, page.get(1).getScore());
	}

	@Test
	public void aLowerScoreDoesNotReplaceTheHighScore() throws Exception {
		SocialTestSupport.Result high = new SocialTestSupport.Result();
		MidaLor.leaderboardsManager.submitScore("coins", 400, high);
		assertNull(high.await());
		SocialTestSupport.Result low = new SocialTestSupport.Result();

		MidaLor.leaderboardsManager.submitScore("coins", 100, low);

		assertNull(low.await());
		assertEquals(Integer.valueOf(400), MidaLor.leaderboardsManager.getHighScore("coins"));
		// The high score is kept in the cache's database, so a restart finds it.
		SocialTestSupport.shutDown();
		assertNull(SocialTestSupport.initialize());
		assertEquals(Integer.valueOf(400), MidaLor.leaderboardsManager.getHighScore("coins"));
	}

	private static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void aScoreSubmittedOfflineIsSentWhenTheNetworkReturns() {
		RaveCoreAuthentication auth = (RaveCoreAuthentication) MidaLor.authenticationManager;
		setConnected(false);
		RaveSettings.set(RaveSettings.General.ServerURL, "https://backend-api.example:9");
		SocialTestSupport.Result lost = new SocialTestSupport.Result();
		auth.invalidSID(lost);
		assertTrue(lost.await() instanceof RaveNoNetworkException);
		assertTrue(MidaLor.isOfflineMode());

		SocialTestSupport.Result submit = new SocialTestSupport.Result();
		MidaLor.leaderboardsManager.submitScore("coins", 450, submit);
		assertNull(submit.await());
		assertEquals(Integer.valueOf(450), MidaLor.leaderboardsManager.getHighScore("coins"));
		assertNull(server.scoreOf("coins", me));
		// The network stays down long enough for the score's job to run once, as in a real outage.
		long outageEnd = System.currentTimeMillis() + 2000;
		SocialTestSupport.await(() -> System.currentTimeMillis() > outageEnd);

		RaveSettings.set(RaveSettings.General.ServerURL, "https://backend-api.example");
		SocialTestSupport.Result back = new SocialTestSupport.Result();
		auth.didNetworkChange(back);
		assertNull(back.await());
		setConnected(true);

		SocialTestSupport.await(() -> Integer.valueOf(450).equals(server.scoreOf("coins", me)));
	}
}
