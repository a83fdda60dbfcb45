/*
 * Shares cross-app login data between apps. It stores the data in a private SharedPreferences file
 * and sends it as a sticky broadcast carrying a JSON string. A permission-guarded receiver parses
 * incoming broadcasts and overwrites the local file, or clears it when the data extra is absent.
 * The instance methods use the context stored by setContext, which the constructor calls. On
 * registration, any sticky intent already sent is fed straight to the receiver.
 */
package co.midalor.sdk.internal.cal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CALBroadcastSupport {

	private static final String CAL_FILE_PREFIX = "co.midalor.sdk.cal";
	private static final String CAL_BROADCAST = "co.midalor.sdk.cal.BROADCAST";
	// Signature-level (manifest): only apps signed like this one may send the login data.
	private static final String CAL_PERMISSION = "co.midalor.sdk.cal.permission.BROADCAST";
	private static final String CAL_DATA = "data";
	private static final String CAL_SERVER = "server";
	private static final String CAL_USERNAME = "username";
	private static final String CAL_DISPLAYNAME = "displayname";
	private static final String CAL_UUID = "uuid";
	private static final String CAL_IS_ANONYMOUS = "is_anonymous";
	private static final String CAL_LAST_MODIFIED = "last_modified";
	private static final String CAL_APP = "app";

	private static List<String> already = new ArrayList<String>();

	/**
	 * Builds a JSON object keyed by the same names used as preference keys. putOpt skips null
	 * values, so those keys are simply absent. With null calData the intent carries no extra, and
	 * receivers treat that as a signal to clear their store.
	 */
	static void broadcastCALData(Context context, CALData calData) {
		Intent i = new Intent();
		i.setAction(CAL_BROADCAST);
		if (calData != null) {
			JSONObject data = new JSONObject();
			try {
				data.putOpt(CAL_SERVER, calData.server);
				data.putOpt(CAL_UUID, calData.uuid);
				data.putOpt(CAL_USERNAME, calData.username);
				data.putOpt(CAL_DISPLAYNAME, calData.displayName);
				data.putOpt(CAL_IS_ANONYMOUS, calData.isAnonymous);
				data.putOpt(CAL_LAST_MODIFIED, calData.lastModified);
				data.putOpt(CAL_APP, calData.app);
			} catch (JSONException e) {}
			i.putExtra(CAL_DATA, data.toString());
		}
		context.sendStickyBroadcast(i);
	}

	/**
	 * Each read falls back to the value a fresh CALData already holds. A missing file therefore
	 * yields a default-filled object rather than null.
	 */
	static CALData readCALData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
		CALData calData = new CALData();
		calData.server = sp.getString(CAL_SERVER, calData.server);
		calData.username = sp.getString(CAL_USERNAME, calData.username);
		calData.displayName = sp.getString(CAL_DISPLAYNAME, calData.displayName);
		calData.uuid = sp.getString(CAL_UUID, calData.uuid);
		calData.isAnonymous = sp.getBoolean(CAL_IS_ANONYMOUS, calData.isAnonymous);
		calData.lastModified = sp.getLong(CAL_LAST_MODIFIED, calData.lastModified);
		calData.app = sp.getString(CAL_APP, calData.app);
		return calData;
	}

	/**
	 * Null wipes the whole file. Otherwise every field is overwritten, and apply() persists the
	 * changes asynchronously.
	 */
	private static void writeCALData(Context context, CALData data) {
		if (data == null) {
			context.getSharedPreferences(CAL_FILE_PREFIX,
					Context.MODE_PRIVATE).edit().clear().apply();
		}
		else {
			SharedPreferences.Editor editor = context.getSharedPreferences(CAL_FILE_PREFIX,
					Context.MODE_PRIVATE).edit();
			editor.putString(CAL_SERVER, data.server);
			editor.putString(CAL_USERNAME, data.username);
			editor.putString(CAL_DISPLAYNAME, data.displayName);
			editor.putString(CAL_UUID, data.uuid);
			editor.putBoolean(CAL_IS_ANONYMOUS, data.isAnonymous);
			editor.putLong(CAL_LAST_MODIFIED, data.lastModified);
			editor.putString(CAL_APP, data.app);
			editor.apply();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String data = intent.getStringExtra(CAL_DATA);
			CALData calData = null;
			if (data != null) {
				try {
					JSONObject dataJson;
					calData = new CALData();
					// If parsing throws here, calData stays as a default-filled object and is
					// still written rather than cleared.
					dataJson = new JSONObject(data);
					calData.server = dataJson.optString(CAL_SERVER);
					calData.uuid = dataJson.optString(CAL_UUID);
					calData.username = dataJson.optString(CAL_USERNAME);
					calData.displayName = dataJson.optString(CAL_DISPLAYNAME);
					calData.isAnonymous = dataJson.optBoolean(CAL_IS_ANONYMOUS);
					calData.lastModified = dataJson.optLong(CAL_LAST_MODIFIED);
					calData.app = dataJson.optString(CAL_APP);
				} catch (JSONException e) {
				}
			}
			// calData is null only when the extra was missing, which clears the stored data.
			writeCALData(context, calData);
		}
	};

	private Context context;

	public CALBroadcastSupport(Context context) {
		setContext(context);
	}

	public void setContext(Context context){
		// Unregisters from the previous context before switching, so the same receiver is never
		// registered twice.
		if (this.context != null && this.receiver != null) {
			this.context.unregisterReceiver(this.receiver); //just in case
		}
		this.context = context;
		if (this.context != null && this.receiver != null) {
			already.add(this.readCALData().uuid);
			IntentFilter filter = new IntentFilter();
			filter.addAction(CAL_BROADCAST);
			// The receiver is exported so other apps can deliver to it, but senders must hold
			// CAL_PERMISSION. A non-null return is the last sticky broadcast for this action.
			Intent i = ContextCompat.registerReceiver(context, this.receiver, filter, CAL_PERMISSION, null,
					ContextCompat.RECEIVER_EXPORTED);
			if (i != null) { //receiver has already been broadcasted. Let's get the data (since we probably missed it).
				this.receiver.onReceive(context, i);
			}
		}
	}

	public CALData readCALData() {
		return readCALData(this.context);
	}

	public void writeCALData(CALData data) {
		// When the stored data equals the new value (per CALData.equals), both the write and the
		// broadcast are skipped, so an unchanged value is not re-sent.
		if (data != null && data.equals(this.readCALData())) {
			return;
		}
		writeCALData(this.context, data);
		// A null argument clears only the local file; no broadcast is sent, so other apps keep
		// their copies.
		if (data != null) {
			broadcastCALData(this.context, data);
		}
	}

	/**
	 * Clears this app's stored copy without notifying other apps.
	 */
	public void clearCALData() {
		writeCALData(this.context, null);
	}

	public void logOut() {
	}

}
