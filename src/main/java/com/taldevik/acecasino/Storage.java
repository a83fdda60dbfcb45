/*
 * Keeps app state in the default SharedPreferences: the app version a GCM ID was registered under,
 * side-file checksums, a set of notification ids, an ad id with its opt-out flag, a
 * video-availability flag, a character id, and a once-chosen sampling stamp. Every setter commits
 * at once. Getters fall back to "", false or 0 when a key is absent. The installed version code is
 * looked up once and cached in a static field.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages all the persistent storage that we need for
 * CI, Notifications, etc.
 */
public class Storage
{
    /**
     * Remembers which app version the GCM ID was registered with, so an
     * app update triggers a re-registration.
     */
    private static final String sAppVersKey = "com.taldevik.acecasino.KEY_APPVERS";

    /**
     * Only the version code is stored, not the ID itself. An empty devID stores 0, which
     * needReregGCMID reads as needing registration.
     */
    public static void putGCMID(Context ctx, String devID) {
        //0 is illegal vers, so it means nothing to remember.
        int vers = "".equals(devID) ? 0 : curAppVersion(ctx);

        getEditor(ctx).putInt(sAppVersKey, vers).commit();
    }

    public static boolean needReregGCMID(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        int idVers = sp.getInt(sAppVersKey, 0);
        // Re-register when nothing is stored or the stored version is older. For example, stored
        // 12 and installed 13 gives true.
        return 0 == idVers || idVers < curAppVersion(ctx);
    }

    /**
     * Filled on first success. It stays null if the lookup throws, so a later call tries again.
     */
    private static Integer sAppVers = null;
    private static int curAppVersion(Context ctx) {
        if (sAppVers == null) {
            try {
                sAppVers = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            }
            catch(Exception e) {
                DbgUtils.loge(e);
            }
        }

        // 0 stands for an unknown version.
        return sAppVers != null ? sAppVers : 0;
    }

    /**
     * Side file handling.
     */

    private static String []SIDEFILE_SUMS_KEYS = {
        "SIDEFILE_SUMS_KEYS_MAIN",
        "SIDEFILE_SUMS_KEYS_PATCH"
    };
    /**
     * sums[i] goes to key i, so more than two sums throws ArrayIndexOutOfBoundsException.
     */
    public static void saveSideFileSums(Context ctx, String[] sums) {
        SharedPreferences.Editor edit = getEditor(ctx);
        for(int ii = 0; ii < sums.length; ++ii) {
            edit.putString(SIDEFILE_SUMS_KEYS[ii], sums[ii]);
        }
        // A single commit writes every sum together.
        edit.commit();
    }
    public static void getSideFileSums(Context ctx, String[]result) {

        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(ctx);

        // The caller sizes result, and absent sums come back as "".
        for(int ii = 0; ii < result.length; ++ii) {
            result[ii] = sp.getString(
                    SIDEFILE_SUMS_KEYS[ii], "");
        }
    }

    /**
     * Notify ids, stored as a single separator-joined string.
     */
    private static final String NOTIFY_IDS_SEPARATOR = ":";
    private static final String NOTIFY_IDS_KEY = "NOTIFY_IDS_KEY";
    /**
     * Merges rather than replaces: the new ids are united with the saved set, so duplicates
     * collapse.
     */
    public static void saveNotifyIDs(Context ctx, Set<String> set)
    {
        Set<String> saved = getSavedNotifyIDs(ctx);
        saved.addAll(set);
        replaceSavedNotifyIDs(ctx, saved);
    }

    public static String [] getSavedNotifyIDsArray(Context ctx) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(ctx);
        String savedStr = sp.getString(NOTIFY_IDS_KEY, "");

        // An empty stored string yields an empty array. An id containing ":" would come back as
        // several ids.
        String [] result = TextUtils.split(savedStr, NOTIFY_IDS_SEPARATOR);

        return result;
    }

    public static Set<String> getSavedNotifyIDs(Context ctx) {
        // A HashSet, so the saved order is lost.
        Set<String> result = new HashSet<String> ();

        String []ids = getSavedNotifyIDsArray(ctx);
        for (String id : ids) {
            result.add(id);
        }

        return result;
    }

	public static void removeSavedNotifyIDs(Context ctx, String[] toRemove) {
		Set<String> curIDs = getSavedNotifyIDs(ctx);
		for(String id : toRemove) {
			// Ids that are not saved are ignored.
			curIDs.remove(id);
		}
		
		replaceSavedNotifyIDs(ctx, curIDs);
	}

	/**
	 * Get the AID. If the result.aid empty, the AID isn't known.
	 *
	 * To just look up whether the AID is known and not read it's value,
	 * call isValid() on the result.
	 */
	public static AIDInfo getAIDInfo(Context ctx) {
		AIDInfo result = new AIDInfo();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Locks the same monitor as setAID so the id and opt-out flag are read as a pair.
		synchronized (Storage.class) {
			result.aid = sp.getString(AID_KEY, "");
			result.optedOut = sp.getBoolean(ADS_OPTOUT_KEY, false);
		}

		return result;
	}

	/**
	 * Persist the info about the AID.
	 */
	public static void setAID(Context ctx, String aid, boolean optedOut) {
		synchronized(Storage.class) {
			getEditor(ctx)
				.putString(AID_KEY, aid)
				.putBoolean(ADS_OPTOUT_KEY, optedOut)
				.commit();
		}
	}

	public static class AIDInfo
	{
		public String aid;
		public boolean optedOut;

		/**
		 * Null or empty means the ad id is unknown.
		 */
		public boolean isValid() { return aid != null && aid.length() > 0; }
	}

	public static void setTPAvailable(Context ctx, boolean val) {
		getEditor(ctx).putBoolean(TPVIDS_AVAIL_KEY, val).commit();
	}

	public static boolean getTPAvailable(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean result = sp.getBoolean(TPVIDS_AVAIL_KEY, false);
		return result;
	}

	public static String getCharacterID(Context ctx) {
		return getString(ctx, CHARACTERID_KEY);
	}

	public static void setCharacterID(Context ctx, String characterID) {
		setString(ctx, CHARACTERID_KEY, characterID);
	}

	/**
	 * Only use Crittercism on a fraction of users (1 in 50), decided by
	 * a timestamp stored on first call.
	 */
	public static boolean getUseCrittercism(Context ctx) {
		long curMillis = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(CRITTER_MILLIS_KEY, 0);
		// 0 means no stamp has been chosen yet; the first call stores the current time, so the
		// answer stays fixed across launches.
		if (0 == curMillis) {
			curMillis = System.currentTimeMillis();
			getEditor(ctx).putLong(CRITTER_MILLIS_KEY, curMillis).commit();
		}

		final long partialFactor = 50;
		// The user is sampled in when the stamp is divisible by 50. For example, ...050 gives true
		// and ...051 gives false.
		boolean result = (0 == curMillis % partialFactor);
		return result;
	}

	private static final String AID_KEY = "AID_KEY";
	private static final String ADS_OPTOUT_KEY = "ADS_OPTOUT_KEY";
	private static final String CHARACTERID_KEY = "CHARACTERID_KEY";
    private static final String CRITTER_MILLIS_KEY = "CRITTER_MILLIS_KEY";
	private static final String TPVIDS_AVAIL_KEY = "TPVIDS_AVAIL_KEY";

	private static void replaceSavedNotifyIDs(Context ctx, Set<String> idSet)
	{
        // Copies the set in iterator order so it can be joined.
        String []asArr = new String[idSet.size()];
        int arrInd = 0;
        Iterator<String> iter = idSet.iterator();
        while (iter.hasNext()) {
            asArr[arrInd++] = iter.next();
        }
        // For example, {"a","b"} becomes "a:b" in set order, and an empty set becomes "".
        String asStr = TextUtils.join(NOTIFY_IDS_SEPARATOR, asArr);

        getEditor(ctx).putString(NOTIFY_IDS_KEY, asStr).commit();
	}

	/**
	 * Each call returns a new editor, and its changes persist only after commit.
	 */
	private static SharedPreferences.Editor getEditor(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.edit();
	}

	private static String getString(Context ctx, String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String val = sp.getString(key, "");
		return val;
	}

	private static void setString(Context ctx, String key, String val) {
		getEditor(ctx).putString(key, val).commit();
	}
}
