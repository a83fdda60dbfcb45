package co.midalor.sdk.internal.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.core.RaveContactImpl;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RavePhonebookConnectPlugin finds friends in the device's phone book: it is ready once the app may
 * read the contacts, and friend sync sends the phone book's e-mail addresses to the server, which
 * adds the users it knows by them.
 */
public class RavePhonebookConnectPlugin extends RaveConnectPluginBase {
	private static final String TAG = "RavePhonebookConnectPlugin";
	private static final String TOKEN_KEY = "phonebook";

	@Override
	public String getKeyName() {
		return "Phonebook";
	}

	@Override
	public String getDisplayName() {
		return "Phonebook";
	}

	private boolean mayReadContacts() {
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	/** The phone book needs no sign-in; its "token" stands for the permission to read it. */
	@Override
	public void getNewToken(RaveCompletionListener listener) {
		if (!mayReadContacts()) {
			callSafely(TAG, listener, new RavePluginConfigurationException("The app may not read the contacts (READ_CONTACTS)"));
			return;
		}
		cacheToken(TOKEN_KEY, "phonebook-" + context.getPackageName());
		callSafely(TAG, listener, null);
	}

	@Override
	public String getCurrentToken(RaveTokenType tokenType) {
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public String getCurrentUid() {
		return getCachedToken(TOKEN_KEY);
	}

	@Override
	public String getConnectedId(RaveUser user) {
		return getCurrentUid();
	}

	@Override
	public String getRaveAuthKey() {
		return TOKEN_KEY;
	}

	@Override
	public boolean isServiceAvailable() {
		return mayReadContacts();
	}

	@Override
	public boolean supportsExternalContacts() {
		return true;
	}

	/** Name and e-mail addresses of each phone book contact, by contact id. */
	private Map<String, String[]> readPhoneBook() {
		Map<String, String[]> entries = new LinkedHashMap<String, String[]>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
		if (cursor == null) {
			return entries;
		}
		try {
			while (cursor.moveToNext()) {
				entries.put(cursor.getString(0), new String[] {cursor.getString(1), cursor.getString(2)});
			}
		} finally {
			cursor.close();
		}
		return entries;
	}

	@Override
	public void syncFriends(final RaveCompletionListener listener) {
		if (!mayReadContacts()) {
			callSafely(TAG, listener, new RavePluginConfigurationException("The app may not read the contacts (READ_CONTACTS)"));
			return;
		}
		List<String> emails = new ArrayList<String>();
		for (String[] entry : readPhoneBook().values()) {
			emails.add(entry[1]);
		}
		MidaLor.getManager().getMeManager().setOperationCallback(new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int resultCode, Object data) {
				saveLastFriendsSyncDate();
				RaveLog.i(TAG, "Added Phonebook Friends");
				callSafely(TAG, listener, null);
			}

			@Override
			public void error(int errorCode, String errorMessage) {
				RaveLog.e(TAG, "Error adding Phonebook Friends");
				callSafely(TAG, listener, RaveException.exception(errorCode, errorMessage));
			}
		});
		MidaLor.getManager().getMeManager().postContacts(ContactsSource.PHONEBOOK, emails, null);
	}

	@Override
	public void fetchExternalContacts(RaveContactsManager.RaveContactsListener listener) {
		if (!mayReadContacts()) {
			callSafely(TAG, listener, null, new RavePluginConfigurationException("The app may not read the contacts (READ_CONTACTS)"));
			return;
		}
		List<RaveContact> contacts = new ArrayList<RaveContact>();
		for (Map.Entry<String, String[]> entry : readPhoneBook().entrySet()) {
			contacts.add(new RaveContactImpl(getKeyName(), entry.getKey(), entry.getValue()[0], null));
		}
		callSafely(TAG, listener, contacts, null);
	}
}
