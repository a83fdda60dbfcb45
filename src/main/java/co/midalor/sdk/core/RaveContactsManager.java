package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * The current user's contacts and friend sync with the connect plugins.
 */
public interface RaveContactsManager {

	public interface RaveContactsListener {
		public void onComplete(List<RaveContact> contacts, RaveException exception);
	}

	public List<RaveContact> getAll();

	public void updateAll(RaveCompletionListener listener);

	public void fetchExternalFrom(String pluginKeyName, RaveContactsListener listener);

	public void startFriendSyncFor(String pluginKeyName, RaveCompletionListener listener);

	public void stopFriendSyncFor(String pluginKeyName);

	public boolean isFriendSyncEnabled(String pluginKeyName);
}
