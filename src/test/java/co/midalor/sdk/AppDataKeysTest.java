package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import socialserver.SocialServer;

/** App data keys: the device's key becomes the selected one; available, deactivate, unresolve, others' keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDataKeysTest {

	private SocialServer server;
	private String me;
	private final List<String> notifiedSelected = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		assertNull(SocialTestSupport.initialize());
		me = MidaLor.getCurrentUser().getRaveId();
		MidaLor.appDataKeysManager.setStateObserver(new RaveAppDataKeysManager.RaveAppDataKeysStateObserver() {
			@Override
			public void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys) {
				notifiedSelected.add(selectedKey);
			}
		});
		SocialTestSupport.await(() -> "selected".equals(firstState()));
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	private String firstState() {
		return server.appDataKeys.getOrDefault(me, Collections.emptyMap()).values().stream().findFirst().orElse(null);
	}

	private String selectedOnServer() {
		return server.appDataKeys.get(me).entrySet().stream().filter(e -> e.getValue().equals("selected"))
				.map(e -> e.getKey()).findFirst().orElse(null);
	}

	@Test
	public void theDevicesKeyIsCreatedSelectedAndAvailable() {
		String key = MidaLor.appDataKeysManager.getLastSelectedKey();
		assertEquals(key, selectedOnServer());
		assertTrue(notifiedSelected.size() >= 1);

		final AtomicReference<String> selected = new AtomicReference<String>();
		MidaLor.appDataKeysManager.fetchSelected(new RaveAppDataKeysManager.AppDataKeyListener() {
			@Override
			public void onComplete(String k, RaveException exception) {
				selected.set(k);
			}
		});
		SocialTestSupport.await(() -> selected.get() != null);
		assertEquals(key, selected.get());

		final AtomicReference<List<String>> available = new AtomicReference<List<String>>();
		MidaLor.appDataKeysManager.fetchAvailable(new RaveAppDataKeysManager.AppDataKeyListListener() {
			@Override
			public void onComplete(List<String> keys, RaveException exception) {
				available.set(keys);
			}
		});
		SocialTestSupport.await(() -> available.get() != null);
		assertEquals(Collections.singletonList(key), available.get());
	}

	@Test
	public void deactivatedKeysAreRejectedAndUnresolvedOnesAreListed() {
		String key = MidaLor.appDataKeysManager.getLastSelectedKey();
		String other = "0123456789abcdef0123456789abcdef";
		SocialTestSupport.Result unresolve = new SocialTestSupport.Result();
		MidaLor.appDataKeysManager.unresolveKeys(unresolve, Arrays.asList(key, other));
		assertNull(unresolve.await());

		final AtomicReference<List<String>> unresolved = new AtomicReference<List<String>>();
		MidaLor.appDataKeysManager.fetchUnresolved(new RaveAppDataKeysManager.AppDataKeyListListener() {
			@Override
			public void onComplete(List<String> keys, RaveException exception) {
				unresolved.set(keys);
			}
		});
		SocialTestSupport.await(() -> unresolved.get() != null);
		assertEquals(Arrays.asList(key, other), unresolved.get());

		SocialTestSupport.Result deactivate = new SocialTestSupport.Result();
		MidaLor.appDataKeysManager.deactivateKey(other, deactivate);
		assertNull(deactivate.await());
		assertEquals("rejected", server.appDataKeys.get(me).get(other));
	}

	@Test
	public void otherUsersSelectedKeysAreRead() throws Exception {
		String friend = server.addAccount("friend@mail.example", null, "Friend");
		server.appDataKeys.put(friend, new java.util.LinkedHashMap<>(Collections.singletonMap("fedcba9876543210fedcba9876543210", "selected")));

		final AtomicReference<String> key = new AtomicReference<String>();
		MidaLor.appDataKeysManager.fetchUserKey(friend, new RaveAppDataKeysManager.AppDataKeyListener() {
			@Override
			public void onComplete(String k, RaveException exception) {
				key.set(k);
			}
		});
		SocialTestSupport.await(() -> key.get() != null);
		assertEquals("fedcba9876543210fedcba9876543210", key.get());

		final AtomicReference<List<RaveAppDataKeyUserPair>> sets = new AtomicReference<List<RaveAppDataKeyUserPair>>();
		MidaLor.appDataKeysManager.fetchUserKeySet(Arrays.asList(friend, me), new RaveAppDataKeysManager.AppDataKeySetListener() {
			@Override
			public void onComplete(List<RaveAppDataKeyUserPair> keySets, RaveException exception) {
				sets.set(keySets);
			}
		});
		SocialTestSupport.await(() -> sets.get() != null);
		assertEquals(2, sets.get().size());
		assertEquals(friend, sets.get().get(0).getUserRaveId());
		assertEquals("fedcba9876543210fedcba9876543210", sets.get().get(0).getAppDataKey());
		assertEquals(me, sets.get().get(1).getUserRaveId());
	}
}
