package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.util.logger.RaveLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * What the core managers share: the context, the server gateway, the current user's parsing and
 * caching, argument checks and safe listener calls.
 */
public abstract class RaveCoreSupport {

	private static final String TAG = "RaveCoreSupport";

	private final Context context;

	/** A user parsed from the server and the names of the fields that differ from the cached copy. */
	protected static class UserParseResult {
		public User user;
		public Collection<String> changeSet;
	}

	protected RaveCoreSupport(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	protected RaveServerGateway getServerGateway() {
		return MidaLor.getManager().getServerGateway();
	}

	protected void assertInitialized() {
		if (!RaveSystemManager.isInitializedInternal()) {
			throw new IllegalStateException("MidaLor is not initialized");
		}
	}

	public static RaveException createException(int operation, String msg) {
		return RaveException.exception(operation, msg);
	}

	protected IOperationManager.IOperationCallback createCompletionCallback(final String tag, final RaveCompletionListener listener) {
		return new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int operation, Object result) {
				callSafely(tag, listener, null);
			}

			@Override
			public void error(int operation, String msg) {
				callSafely(tag, listener, createException(operation, msg));
			}
		};
	}

	protected void callSafely(String tag, RaveCompletionListener listener, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, co.midalor.sdk.core.RaveUsersManager.RaveUsersListener listener, java.util.List<co.midalor.sdk.core.RaveUser> users, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(users, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeyListener listener, String key, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(key, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, RaveAppDataKeysManager.AppDataKeySetListener listener, java.util.List<RaveAppDataKeyUserPair> keySets, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(keySets, exception);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected boolean validateNotNull(String name, Object value, RaveAppDataKeysManager.AppDataKeyListener listener) {
		if (value == null) {
			callSafely(TAG, listener, null, new RaveException(name + " must not be null"));
			return false;
		}
		return true;
	}

	protected boolean validateNotNull(String name, Object value, RaveAppDataKeysManager.AppDataKeySetListener listener) {
		if (value == null) {
			callSafely(TAG, listener, null, new RaveException(name + " must not be null"));
			return false;
		}
		return true;
	}

	protected boolean validateRaveId(String name, String raveId, RaveAppDataKeysManager.AppDataKeyListener listener) {
		if (!isRaveId(raveId)) {
			callSafely(TAG, listener, null, new RaveException(name + " is not a valid RAVE id"));
			return false;
		}
		return true;
	}

	private static boolean isRaveId(String raveId) {
		return raveId.matches("[0-9a-fA-F]{32}");
	}

	protected boolean validateNotNull(String name, Object value, RaveCompletionListener listener) {
		if (value == null) {
			callSafely(TAG, listener, new RaveException(name + " must not be null"));
			return false;
		}
		return true;
	}

	protected boolean validateRaveId(String name, String raveId, RaveCompletionListener listener) {
		if (!isRaveId(raveId)) {
			callSafely(TAG, listener, new RaveException(name + " is not a valid RAVE id"));
			return false;
		}
		return true;
	}

	private static SimpleDateFormat serverDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	protected static String toServerDate(Date date) {
		return serverDateFormat().format(date);
	}

	protected static Date fromServerDate(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			return serverDateFormat().parse(value);
		} catch (ParseException e) {
			RaveLog.w(TAG, "Bad date from the server: " + value);
			return null;
		}
	}

	/**
	 * Reads a user from the server's JSON into the cached copy of that user (a new one when none
	 * is cached) and notes which fields changed.
	 */
	protected UserParseResult parseIntoCurrentUser(JSONObject json) {
		String uuid = json.optString("uuid", null);
		User cached = MidaLor.getManager().getMeManager().getCache().loadUserByUuid(uuid);
		User user = cached != null ? cached : new User();
		Collection<String> changes = new ArrayList<String>();
		user.setUuid(uuid);
		user.setUsername(change(changes, "username", user.getUsername(), optString(json, "username")));
		user.setDisplayName(change(changes, "displayName", user.getDisplayName(), optString(json, "display_name")));
		user.setName(change(changes, "realName", user.getName(), optString(json, "name")));
		user.setEmail(change(changes, "email", user.getEmail(), optString(json, "email")));
		user.setGender(change(changes, "gender", user.getGender(), optString(json, "gender")));
		user.setBirthdate(change(changes, "birthdate", user.getBirthdate(), fromServerDate(optString(json, "birthdate"))));
		user.setPImageUrl(change(changes, "pictureURL", user.getPImageUrl(), optString(json, "profile_image_url")));
		user.setUsernameState(change(changes, "usernameState", user.getUsernameState(), optString(json, "username_state")));
		user.setFbUid(change(changes, "facebookId", user.getFbUid(), optString(json, "fb_uid")));
		user.setGoogleUid(change(changes, "googleId", user.getGoogleUid(), optString(json, "google_uid")));
		if (json.has("is_guest")) {
			user.setIsConfirmed(!json.optBoolean("is_guest"));
		}
		if (json.has("has_password")) {
			user.setIsHasPassword(json.optBoolean("has_password"));
		}
		if (cached == null) {
			changes.add("raveId");
		}
		UserParseResult result = new UserParseResult();
		result.user = user;
		result.changeSet = changes;
		return result;
	}

	private static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}

	private static <T> T change(Collection<String> changes, String name, T oldValue, T newValue) {
		if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
			changes.add(name);
		}
		return newValue;
	}

	/**
	 * Stores the user as the active (current) user and tells the user observers what changed,
	 * unless quiet.
	 */
	protected void saveToCurrentUser(User user, Collection<String> changeSet, boolean quiet) {
		MidaLor.getManager().getMeManager().getCache().saveUser(UserKind.ACTIVE, user);
		if (!quiet && MidaLor.usersManager instanceof RaveCoreUsers) {
			((RaveCoreUsers) MidaLor.usersManager).fireUserDataChanged(changeSet);
		}
	}
}
