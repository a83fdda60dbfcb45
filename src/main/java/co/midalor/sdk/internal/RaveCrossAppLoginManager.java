package co.midalor.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.internal.cal.CALBroadcastSupport;
import co.midalor.sdk.internal.cal.CALV30Support;

/**
 * Cross-app login data: the user signed in on this server, shared with the other apps of the
 * device that use it (a sticky broadcast and the older shared file), and read back from them.
 */
public class RaveCrossAppLoginManager {

	/** One shared sign-in: the server, the user and which app wrote it when. */
	public static class CALData {
		public String server;
		public String uuid;
		public String username;
		public String displayName;
		public boolean isAnonymous;
		public long lastModified;
		public String app;

		/** The same sign-in, whenever it was written. */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CALData)) {
				return false;
			}
			CALData other = (CALData) o;
			return same(server, other.server) && same(uuid, other.uuid) && same(username, other.username)
					&& same(displayName, other.displayName) && isAnonymous == other.isAnonymous && same(app, other.app);
		}

		@Override
		public int hashCode() {
			return uuid != null ? uuid.hashCode() : 0;
		}

		private static boolean same(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	private final Context context;
	private final CALBroadcastSupport broadcastSupport;
	private final CALV30Support v30Support;

	public RaveCrossAppLoginManager(Context context) {
		this.context = context;
		this.broadcastSupport = new CALBroadcastSupport(context);
		this.v30Support = new CALV30Support(context);
	}

	private static final String PREFS = "co.midalor.sdk.cal.state";
	private static final String KEY_OPT_OUT = "optOut";

	/**
	 * Off (NONE) when AutoCrossAppLogin is off, OPTED_OUT when the user said no, NO_PERMISSION while
	 * the app may not write the shared storage the other apps read, else ENABLED.
	 */
	public RaveAuthenticationManager.RaveCALState getState() {
		if (!RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin)) {
			return RaveAuthenticationManager.RaveCALState.STATE_NONE;
		}
		if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OPT_OUT, false)) {
			return RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT;
		}
		if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION;
		}
		return RaveAuthenticationManager.RaveCALState.STATE_ENABLED;
	}

	/** The user's choice not to share; opting out withdraws what was shared. */
	public void setOptOut(boolean optOut) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
		if (optOut) {
			clear();
		}
	}

	/** Shares the signed-in user, when AutoCrossAppLogin is on and the user did not opt out. */
	public void publish(String uuid, String username, String displayName, boolean isAnonymous) {
		if (getState() == RaveAuthenticationManager.RaveCALState.STATE_NONE
				|| getState() == RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
			return;
		}
		CALData data = new CALData();
		data.server = RaveSettings.get(RaveSettings.General.ServerURL);
		data.uuid = uuid;
		data.username = username;
		data.displayName = displayName;
		data.isAnonymous = isAnonymous;
		data.lastModified = System.currentTimeMillis();
		data.app = context.getPackageName();
		broadcastSupport.writeCALData(data);
		v30Support.writeCALData(data);
	}

	/** The newest sign-in shared for this server, or null. */
	public CALData read() {
		String server = RaveSettings.get(RaveSettings.General.ServerURL);
		CALData shared = broadcastSupport.readCALData();
		if (shared.uuid == null || !server.equalsIgnoreCase(shared.server)) {
			shared = null;
		}
		CALData older = v30Support.readCALData();
		if (older != null && (shared == null || older.lastModified > shared.lastModified)) {
			return older;
		}
		return shared;
	}

	/** Withdraws the shared sign-in (log out). */
	public void clear() {
		broadcastSupport.clearCALData();
		v30Support.clearCALData();
	}
}
