package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import socialserver.SocialServer;

/** Phone book contacts and friend sync by e-mail; refused without the contacts permission. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhonebookTest {

	private SocialServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		fillPhoneBook();
		assertNull(SocialTestSupport.initialize());
		MidaLor.authenticationManager.registerConnectPlugin("Phonebook");
	}

	/** The phone book's e-mail rows (a cursor is read once). */
	private void fillPhoneBook() {
		RoboCursor phoneBook = new RoboCursor();
		phoneBook.setColumnNames(java.util.Arrays.asList("contact_id", "display_name", "data1"));
		phoneBook.setResults(new Object[][] {{"1", "Pal", "pal@mail.example"}, {"2", "Aunt", "aunt@mail.example"}});
		shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, phoneBook);
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void friendsAreFoundByThePhoneBooksEmails() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		String pal = server.addAccount("pal@mail.example", null, "Pal");

		final AtomicReference<List<RaveContact>> external = new AtomicReference<List<RaveContact>>();
		MidaLor.contactsManager.fetchExternalFrom("Phonebook", new RaveContactsManager.RaveContactsListener() {
			@Override
			public void onComplete(List<RaveContact> contacts, RaveException exception) {
				external.set(contacts);
			}
		});
		assertEquals(2, external.get().size());
		assertEquals("Aunt", external.get().get(1).getDisplayName());

		fillPhoneBook();
		SocialTestSupport.Result sync = new SocialTestSupport.Result();
		MidaLor.contactsManager.startFriendSyncFor("Phonebook", sync);
		assertNull(sync.await());
		List<RaveContact> friends = MidaLor.contactsManager.getAll();
		assertEquals(1, friends.size());
		assertEquals(pal, friends.get(0).getUser().getRaveId());
	}

	@Test
	public void withoutTheContactsPermissionSyncIsRefused() {
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		SocialTestSupport.Result sync = new SocialTestSupport.Result();

		MidaLor.contactsManager.startFriendSyncFor("Phonebook", sync);

		assertTrue(sync.await() instanceof RavePluginConfigurationException);
		assertTrue(MidaLor.contactsManager.getAll().isEmpty());
	}
}
