package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The current user (fetch, edit, picture), other users, and account checks.
 */
public interface RaveUsersManager {

	/** Told when the current user's data changes; the change set names the changed fields. */
	public interface RaveCurrentUserObserver {
		public void userChanged(Collection<String> changedKeys);
	}

	public interface RaveUsersListener {
		public void onComplete(List<RaveUser> users, RaveException exception);
	}

	public interface RaveIdentitiesListener {
		public void onComplete(List<String> identities, RaveException exception);
	}

	public interface RaveAccountExistsListener {
		public void onComplete(boolean accountExists, boolean hasPassword, RaveException exception);
	}

	public interface RaveCustomMetadataListener {
		public void onComplete(HashMap<String, String> customMetadata, RaveException exception);
	}

	/** Changes to push for the current user; a null field is left as it is. */
	public static class RaveUserChanges {
		public String displayName;
		public String realName;
		public String email;
		public String gender;
		public Date birthdate;

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
	}

	public RaveUser getCurrent();

	public void updateCurrent(RaveCompletionListener callback);

	public void pushCurrent(RaveCompletionListener callback);

	public void pushUserChanges(RaveUserChanges userChanges, RaveCompletionListener callback);

	public void reportUser(String raveId, String additionalInfo, RaveCompletionListener callback);

	public void reportUser(String raveId, RaveCompletionListener callback);

	public void pushProfilePicture(String path, RaveCompletionListener callback);

	public void fetchRandomUsersForApplication(RaveUsersListener callback);

	public void fetchRandomUsersForApplication(String category, RaveUsersListener callback);

	public void fetchRandomUsersForApplication(String category, boolean forceLike, int limit, RaveUsersListener callback);

	public RaveUser getUserById(String raveId);

	public void updateUserById(String raveId, RaveCompletionListener callback);

	public void fetchAccessToken(AccessTokenListener callback);

	public void fetchIdentities(RaveIdentitiesListener callback);

	public void fetchIdentitiesForApplication(RaveIdentitiesListener callback);

	public void checkThirdPartyAccountExists(String thirdPartyId, RaveAccountExistsListener listener);

	public void checkAccountExists(String email, RaveAccountExistsListener listener);

	public void addCurrentUserObserver(RaveCurrentUserObserver observer);

	public void removeCurrentUserObserver(RaveCurrentUserObserver observer);

	public void fetchCustomMetadata(RaveCustomMetadataListener listener);

	public void setCustomMetadata(HashMap<String, String> customMetadata, RaveCompletionListener completionListener);
}
