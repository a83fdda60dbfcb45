package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.internal.plugin.RaveGoogleApiException;
import googlepeople.PeopleServer;
import socialserver.SocialServer;

/** Google connect (sign-in, connect, disconnect) and Google contacts / friend sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleConnectTest {

	private SocialServer server;
	private PeopleServer people;
	private Application app;
	private String me;

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		people = PeopleServer.start();
		people.reset();
		app = RuntimeEnvironment.getApplication();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		assertNull(SocialTestSupport.initialize());
		me = MidaLor.getCurrentUser().getRaveId();
		MidaLor.authenticationManager.registerConnectPlugin("Google");
		MidaLor.authenticationManager.getConnectPlugin("Google").onStart(Robolectric.buildActivity(Activity.class).create().get());
	}

	@After
	public void tearDown() {
		MidaLor.authenticationManager.getConnectPlugin("Google").logOut();
		SocialTestSupport.shutDown();
	}

	/** Plays the Google sign-in screen: the user signs in with the account, or cancels (null). */
	private void answerSignIn(String accountId) {
		Intent proxy = shadowOf(app).getNextStartedActivity();
		Activity universal = Robolectric.buildActivity(RaveUniversalActivity.class, proxy).create().get();
		ShadowActivity.IntentForResult signIn = shadowOf(universal).getNextStartedActivityForResult();
		Intent result = new Intent();
		if (accountId != null) {
			result.putExtra("stub.signin.id", accountId).putExtra("stub.signin.name", "Sam");
		}
		shadowOf(universal).receiveResult(signIn.intent, accountId != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
	}

	private void connect(String accountId) {
		SocialTestSupport.Result connected = new SocialTestSupport.Result();
		MidaLor.connectTo("Google", connected);
		answerSignIn(accountId);
		assertNull(connected.await());
	}

	@Test
	public void aCancelledSignInConnectsNothing() {
		SocialTestSupport.Result connected = new SocialTestSupport.Result();

		MidaLor.connectTo("Google", connected);
		answerSignIn(null);

		assertTrue(connected.await() instanceof RaveGoogleApiException);
		assertFalse(server.hasIdentity(me, "google"));
		assertFalse(MidaLor.isPluginReady("Google"));
	}

	@Test
	public void connectAndDisconnect() {
		connect("g-123");

		assertTrue(server.hasIdentity(me, "google"));
		assertEquals("g-123", MidaLor.getCurrentUser().getGoogleId());
		assertTrue(MidaLor.isPluginReady("Google"));

		SocialTestSupport.Result disconnected = new SocialTestSupport.Result();
		MidaLor.authenticationManager.disconnectFrom("Google", disconnected);
		assertNull(disconnected.await());
		assertFalse(server.hasIdentity(me, "google"));
		assertFalse(MidaLor.isPluginReady("Google"));
		assertNull(MidaLor.authenticationManager.getConnectPlugin("Google").getCurrentToken());
	}

	@Test
	public void googleContactsAndFriendSync() throws Exception {
		String pal = server.addAccount("pal@mail.example", null, "Pal");
		server.linkIdentity(pal, "google", "g-456");
		people.addConnection("g-123", "g-456", "Pal", "https://photos.example/pal.png");
		people.addConnection("g-123", "g-789", "Stranger", "https://photos.example/stranger.png");
		connect("g-123");

		final AtomicReference<List<RaveContact>> external = new AtomicReference<List<RaveContact>>();
		MidaLor.contactsManager.fetchExternalFrom("Google", new RaveContactsManager.RaveContactsListener() {
			@Override
			public void onComplete(List<RaveContact> contacts, RaveException exception) {
				assertNull(exception);
				external.set(contacts);
			}
		});
		SocialTestSupport.await(() -> external.get() != null);
		assertEquals(2, external.get().size());
		assertEquals("g-456", external.get().get(0).getExternalId());
		assertEquals("Pal", external.get().get(0).getDisplayName());

		SocialTestSupport.Result sync = new SocialTestSupport.Result();
		MidaLor.contactsManager.startFriendSyncFor("Google", sync);
		assertNull(sync.await());
		assertTrue(MidaLor.contactsManager.isFriendSyncEnabled("Google"));
		List<RaveContact> friends = MidaLor.contactsManager.getAll();
		assertEquals(1, friends.size());
		assertEquals(pal, friends.get(0).getUser().getRaveId());
		assertTrue(friends.get(0).isGoogle());

		MidaLor.contactsManager.stopFriendSyncFor("Google");
		assertFalse(MidaLor.contactsManager.isFriendSyncEnabled("Google"));
		SocialTestSupport.await(() -> !server.friends.get(me).contains(pal));
	}
}
