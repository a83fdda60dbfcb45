package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.core.RaveUsersManager;
import socialserver.SocialServer;

/** The current user: edit and push, refresh, picture, report, metadata, account checks, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsersTest {

	private SocialServer server;
	private final List<Collection<String>> changes = new ArrayList<Collection<String>>();

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		assertNull(SocialTestSupport.initialize());
		MidaLor.usersManager.addCurrentUserObserver(new RaveUsersManager.RaveCurrentUserObserver() {
			@Override
			public void userChanged(Collection<String> changedKeys) {
				changes.add(changedKeys);
			}
		});
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	private JSONObject serverUser() {
		return server.users.get(MidaLor.getCurrentUser().getRaveId());
	}

	@Test
	public void pushedChangesReachTheServerAndTheObservers() throws Exception {
		RaveUsersManager.RaveUserChanges edit = new RaveUsersManager.RaveUserChanges();
		edit.displayName = "Lucky Sam";
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.pushUserChanges(edit, result);

		assertNull(result.await());
		assertEquals("Lucky Sam", serverUser().getString("display_name"));
		assertEquals("Lucky Sam", MidaLor.getCurrentUser().getDisplayName());
		assertTrue(changes.get(changes.size() - 1).contains("displayName"));
	}

	@Test
	public void aNameOutsideLatin1IsPushedIntact() throws Exception {
		((co.midalor.sdk.internal.core.RaveUserImpl) MidaLor.usersManager.getCurrent()).getDaoUser().setDisplayName("Зоя");
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.pushCurrent(result);

		assertNull(result.await());
		assertEquals("Зоя", serverUser().getString("display_name"));
	}

	@Test
	public void updateCurrentReadsTheServersCopy() throws Exception {
		serverUser().put("display_name", "Changed Elsewhere");
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.updateCurrent(result);

		assertNull(result.await());
		assertEquals("Changed Elsewhere", MidaLor.getCurrentUser().getDisplayName());
	}

	@Test
	public void aProfilePictureIsUploadedThroughTheActionLayer() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.pushProfilePicture(picture.getPath(), result);

		assertNull(result.await());
		String url = serverUser().getString("profile_image_url");
		assertEquals(url, MidaLor.getManager().getMeManager().getCache()
				.loadUserByUuid(MidaLor.getCurrentUser().getRaveId()).getPImageUrl());
	}

	@Test
	public void reportingAUserSendsItsIdAndAtMost64CharactersOfInfo() throws Exception {
		String other = server.addAccount("other@mail.example", null, "Other");
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < 10; i++) info.append("0123456789");
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.reportUser(other, info.toString(), result);

		assertNull(result.await());
		assertEquals(1, server.reports.size());
		assertEquals(other, server.reports.get(0).getString("user"));
		assertEquals(64, server.reports.get(0).getString("data").length());
	}

	@Test
	public void reportingAMalformedIdIsRefusedWithoutACall() {
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.usersManager.reportUser("not-a-rave-id", result);

		assertNotNull(result.await());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void customMetadataIsStoredAndReadBack() {
		HashMap<String, String> metadata = new HashMap<String, String>();
		metadata.put("vip", "gold");
		SocialTestSupport.Result stored = new SocialTestSupport.Result();
		MidaLor.usersManager.setCustomMetadata(metadata, stored);
		assertNull(stored.await());

		final AtomicReference<HashMap<String, String>> read = new AtomicReference<HashMap<String, String>>();
		MidaLor.usersManager.fetchCustomMetadata(new RaveUsersManager.RaveCustomMetadataListener() {
			@Override
			public void onComplete(HashMap<String, String> customMetadata, RaveException exception) {
				read.set(customMetadata);
			}
		});
		SocialTestSupport.await(() -> read.get() != null);

		assertEquals("gold", read.get().get("vip"));
	}

	@Test
	public void accountExistsForAKnownEmailOnly() throws Exception {
		server.addAccount("known@mail.example", "secret", "Known");
		final List<boolean[]> answers = new ArrayList<boolean[]>();
		RaveUsersManager.RaveAccountExistsListener listener = new RaveUsersManager.RaveAccountExistsListener() {
			@Override
			public void onComplete(boolean accountExists, boolean hasPassword, RaveException exception) {
				assertNull(exception);
				answers.add(new boolean[] {accountExists, hasPassword});
			}
		};

		MidaLor.usersManager.checkThirdPartyAccountExists("Known@mail.example", listener);
		SocialTestSupport.await(() -> answers.size() == 1);
		MidaLor.usersManager.checkThirdPartyAccountExists("nobody@mail.example", listener);
		SocialTestSupport.await(() -> answers.size() == 2);

		assertTrue(answers.get(0)[0]);
		assertTrue(answers.get(0)[1]);
		assertFalse(answers.get(1)[0]);
	}

	@Test
	public void logOutTellsTheObserversAndStartsANewGuestSession() {
		String sessionBefore = MidaLor.getManager().getMediator() != null
				? ((co.midalor.sdk.internal.core.RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID() : null;
		changes.clear();
		SocialTestSupport.Result result = new SocialTestSupport.Result();

		MidaLor.logOut(result);

		assertNull(result.await());
		assertTrue(changes.get(0).contains("raveId"));
		assertTrue(MidaLor.isLoggedInAsGuest());
		String sessionAfter = ((co.midalor.sdk.internal.core.RaveCoreAuthentication) MidaLor.authenticationManager).getSessionID();
		assertNotNull(sessionAfter);
		assertFalse(sessionAfter.equals(sessionBefore));
	}
}
