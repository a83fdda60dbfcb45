/*
 * Keeps cross-app login data in a Java Properties file on external storage, with one entry per
 * server URL. Entries use keys prefixed "entry.0.", "entry.1." and so on, and every lookup scans
 * indices upward from 0 until the first missing server key, so the indices must stay contiguous.
 * writeCALData rewrites the whole file, updating in place the entry whose server matches the
 * configured URL ignoring case or appending a new index, while readCALData and
 * getLastModifiedTimestamp read the entry for that configured URL.
 */
package co.midalor.sdk.internal.cal;

import android.content.Context;
import android.os.Environment;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALData;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class CALV30Support {

	/**
	 * entryIdx records which numbered slot the entry came from, so writeCALData can overwrite that
	 * slot instead of appending.
	 */
	public static class MyCALData extends CALData {
		public int entryIdx;
	}
	private static final String TAG = "CALV30Support";
	private static final String DIRNAME_30 = ".midalor";
	private static final String FILENAME_30_CAL = "sdk.shared_cal_data.v3";
	private static final String CAL_ENTRY_PREFIX = "entry.";
	private static final String CAL_KEY_30_SERVER = "v3_server";
	private static final String CAL_KEY_30_USERNAME = "v3_username";
	private static final String CAL_KEY_30_UUID = "v3_user_uuid";
	private static final String CAL_KEY_30_IS_ANONYMOUS = "v3_is_anonymous";
	private static final String CAL_KEY_30_LAST_MODIFIED = "v3_last_modified";

	private Context context;

	public CALV30Support(Context context) {
		setContext(context);
	}

	public void setContext(Context context){
		this.context = context;
	}

	public void logOut() {
		RaveSettings.getAsBoolean("RaveAutoCrossAppLogin");
	}

	public void writeCALData(CALData calData) {
		// Failure to create the directory is logged and the write is abandoned with no signal to
		// the caller.
		File dataDir = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30);
		if (!dataDir.exists() && !dataDir.mkdirs()) {
			RaveLog.e(TAG, "Unable to create shared data dir " + dataDir.getPath() + "!");
			return;
		}
		File dataFile = new File(dataDir, FILENAME_30_CAL);
		// The directory's writability is checked, not the file's.
		if (!dataDir.canWrite()) { // can't write to
			RaveLog.e(TAG, "Unable to write to " + dataFile.getPath());
			return;
		}

		String serverUrl = RaveSettings.get("RaveServerURL");
		Properties props = readRawProperties();
		int entryIdx = 0;
		// With no readable file, a fresh set is started at index 0; otherwise getEntryForServer
		// reads the file a second time to find a matching slot.
		if (props == null) {
			props = new Properties();
		}
		else {
			MyCALData ent = getEntryForServer(serverUrl);
			// With entries 0 and 1 present, the scan stops at 2, the first free index.
			if (ent == null) { // no match found, just append to the end
				while (props.getProperty(CAL_ENTRY_PREFIX + entryIdx + "." + CAL_KEY_30_SERVER) != null) {
					entryIdx++;
				}
			}
			else {
				entryIdx = ent.entryIdx;
			}
		}

		String entStr = CAL_ENTRY_PREFIX + entryIdx + ".";
		props.put(entStr + CAL_KEY_30_SERVER, serverUrl);
		// Null values are skipped because Properties rejects them; on an in-place update this
		// keeps the old uuid or username.
		if (calData.uuid != null) {
			props.put(entStr + CAL_KEY_30_UUID, calData.uuid);
		}
		if (calData.username != null) {
			props.put(entStr + CAL_KEY_30_USERNAME, calData.username);
		}
		props.put(entStr + CAL_KEY_30_IS_ANONYMOUS, Boolean.toString(calData.isAnonymous));
		props.put(entStr + CAL_KEY_30_LAST_MODIFIED, Long.toString(System.currentTimeMillis()));

		// The whole set, including entries for other servers loaded above, is written back over
		// the file.
		writeRawProperties(dataFile, props);
	}

	public MyCALData readCALData() {
		String serverUrl = RaveSettings.get("RaveServerURL");
		return getEntryForServer(serverUrl);
	}

	private MyCALData getEntryForServer(String serverUrl) {
		Properties props = readRawProperties();
		if (props != null) {
			int entryIdx = 0;
			// Ends at the first index with no server key, returning null when nothing matches.
			for (;;) {
				String entStr = CAL_ENTRY_PREFIX + entryIdx + ".";
				String k = entStr + CAL_KEY_30_SERVER;
				String s = props.getProperty(k);
				if (s == null) {
					break;
				}
				if (s.equalsIgnoreCase(serverUrl)) {
					MyCALData myCALData = new MyCALData();
					myCALData.server = s;
					myCALData.entryIdx = entryIdx;
					myCALData.uuid = props.getProperty(entStr + CAL_KEY_30_UUID);
					myCALData.username = props.getProperty(entStr + CAL_KEY_30_USERNAME);
					// A missing anonymity flag reads as false and a missing timestamp as 0.
					myCALData.isAnonymous = Boolean.valueOf(
							props.getProperty(entStr + CAL_KEY_30_IS_ANONYMOUS, "false"));
					myCALData.lastModified = Long.valueOf(
							props.getProperty(entStr + CAL_KEY_30_LAST_MODIFIED, "0"));
					return myCALData;
				}
				entryIdx++;
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is absent, unreadable or fails to load, which callers treat as no
	 * data.
	 */
	private Properties readRawProperties() {
		File dataFile = new File(Environment.getExternalStorageDirectory()
				+ "/" + DIRNAME_30 + "/" + FILENAME_30_CAL);
		if (dataFile.exists() && dataFile.canRead()) {
			try {
				FileInputStream fin = new FileInputStream(dataFile);
				Properties props = new Properties();
				props.load(fin);
				fin.close();
				return props;
			} catch (Exception e) {
				RaveLog.e(TAG, "Error reading cross app login data", e);
			}
		}
		return null;
	}

	/**
	 * Errors are logged, not thrown, so callers cannot tell whether the save succeeded.
	 */
	private void writeRawProperties(File file, Properties props) {
		try {
			FileOutputStream fout = new FileOutputStream(file);
			props.store(fout, "Rave Social 3.9.7");
			fout.close();
		} catch (Exception e) {
			RaveLog.e(TAG, "Error saving cross app login data", e);
		}
	}

	/**
	 * Deletes the entire file, removing entries for every server, not just the configured one.
	 */
	public void clearCALData() {
		File dataFile = new File(Environment.getExternalStorageDirectory() + "/" + DIRNAME_30 + "/" + FILENAME_30_CAL);
		if (dataFile.exists() && dataFile.canWrite()) {
			dataFile.delete();
		}
	}

	/**
	 * Returns 0 when there is no entry for the configured server.
	 */
	public long getLastModifiedTimestamp() {
		MyCALData data = readCALData();
		return data != null ? data.lastModified : 0;
	}

}
