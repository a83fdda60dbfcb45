/*
 * Keeps the current and the previous Rave user id, each with an authentication level (guest 0,
 * personalized 1, authenticated 2), and persists both pairs in shared preferences. The singleton
 * loads the saved values when it is created. The getters for the current id, the current levels
 * and the prior guest flag first fill in a missing current id from the authentication provider's
 * cached user. setNewRaveId moves the current pair into the prior slot only when the id changes,
 * then writes all four values on a background task. Under unit testing, getInstance returns
 * whatever setInstance supplied instead of creating an instance.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.rave.AuthenticationProvider;
import com.telvator.bfglib.rave.RaveProvider;

public class CachedRaveIds
{
    static final String TAG = CachedRaveIds.class.getSimpleName();
    private static final String CURRENT_AUTHENTICATION_KEY = "CurrentAuthentication";
    private static final String CURRENT_RAVE_ID_KEY = "CurrentRaveId";
    /**
     * Levels are stored as plain ints in preferences, and getAuthenticationState maps
     * RaveUserState values onto them.
     */
    private static final int AUTHENTICATION_AUTHENTICATED = 2;
    private static final int AUTHENTICATION_PERSONALIZED = 1;
    private static final int AUTHENTICATION_GUEST = 0;
    private static final String PRIOR_AUTHENTICATION_KEY = "PriorAuthentication";
    private static final String PRIOR_RAVE_ID_KEY = "PriorRaveId";
    private static final String PREF_NAME = "CachedRaveIds";

    private static CachedRaveIds sSharedInstance;

    String mCurrentRaveId;
    int mCurrentAuthentication;
    String mPriorRaveId;
    int mPriorAuthentication;
    
    /**
     * The provider decides whether missing ids are filled in and whether isCurrentAuthenticated
     * asks MidaLor directly; setAuthProvider can replace it.
     */
    private static AuthenticationProvider auth = new RaveProvider();

    public static void setAuthProvider(AuthenticationProvider provider)
    {
        auth = provider;
    }

    public static void setInstance(CachedRaveIds instance)
    {
        if (bfgUtils.unitTesting()) {
            sSharedInstance = instance;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Under unit testing
     * this returns whatever setInstance stored, which may be null.
     */
    public static synchronized CachedRaveIds getInstance()
    {
        if (bfgUtils.unitTesting()) {
            return sSharedInstance;
        }
        if (sSharedInstance == null) {
            sSharedInstance = new CachedRaveIds();
        }
        return sSharedInstance;
    }
    
    private CachedRaveIds()
    {
        // Without a context, the fields keep the Java defaults: null ids and level 0, which is the
        // guest level.
        if (bfgManager.getBaseContext() != null) {
            SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, 0);
            mCurrentRaveId = prefs.getString(CURRENT_RAVE_ID_KEY, null);
            mCurrentAuthentication = prefs.getInt(CURRENT_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
            mPriorRaveId = prefs.getString(PRIOR_RAVE_ID_KEY, null);
            mPriorAuthentication = prefs.getInt(PRIOR_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
        } else {
            bfgLog.e(TAG, "No context defined for bfgManager. Can't load cached Rave IDs");
        }
        getMissingRaveId(); // Set the current rave id using data stored by the rave authentication provider.
    }

    public String getCurrentRaveId()
    {
        getMissingRaveId();
        return mCurrentRaveId;
    }

    public boolean isCurrentGuest()
    {
        getMissingRaveId();
        return mCurrentAuthentication == AUTHENTICATION_GUEST;
    }

    public boolean isCurrentPersonalized()
    {
        getMissingRaveId();
        return mCurrentAuthentication == AUTHENTICATION_PERSONALIZED;
    }

    public boolean isCurrentAuthenticated()
    {
        getMissingRaveId();
        // When the provider is initialized, MidaLor's live answer is used in place of the cached
        // level.
        return (auth.isInitialized() ? MidaLor.isAuthenticated() : (mCurrentAuthentication == AUTHENTICATION_AUTHENTICATED));

    }

    /**
     * Unlike the other getters, this one does not call getMissingRaveId first.
     */
    public String getPriorRaveId()
    {
        return mPriorRaveId;
    }

    public boolean isPriorGuest()
    {
        getMissingRaveId();
        return mPriorAuthentication == AUTHENTICATION_GUEST;
    }

    public void setNewRaveId(RaveUser user)
    {
        // A null user fails the bfgAssert check, and the method returns without changing anything.
        if (!bfgAssert.isNotNull(user, "user param cannot be null in setNewRaveId")) return;

        final String raveId = user.getRaveId();

        // Ids are compared ignoring case, so "ABC" replacing "abc" leaves both pairs untouched and
        // saves nothing. Otherwise a current pair (A, 2) followed by a personalized user B gives a
        // prior pair (A, 2) and a current pair (B, 1).
        if (mCurrentRaveId == null || !mCurrentRaveId.equalsIgnoreCase(raveId)) {
            mPriorRaveId = mCurrentRaveId;
            mPriorAuthentication = mCurrentAuthentication;
            mCurrentRaveId = raveId;
            mCurrentAuthentication = getAuthenticationState(user.getAccountState());
            saveCacheToDisk();
        }
    }

    private int getAuthenticationState(RaveUser.RaveUserState state)
    {
        int authentication;
        // Every state other than AUTHENTICATED and PERSONALIZED, including guest, becomes level 0.
        // Switching on a null state throws NullPointerException.
        switch (state) {
            case AUTHENTICATED:
                authentication = AUTHENTICATION_AUTHENTICATED;
                break;
            case PERSONALIZED:
                authentication = AUTHENTICATION_PERSONALIZED;
                break;
            default:
                authentication = AUTHENTICATION_GUEST;
                break;
        }
        return authentication;
    }

    private void saveCacheToDisk()
    {
        // The task reads the fields when it runs, not when it is created, so it writes whatever
        // values are current at that moment.
        AsyncTask<Void, Void, Void> saveToDiskTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(
                        PREF_NAME, 0);
                // commit writes synchronously on the background thread, and a false result is only
                // logged.
                if (prefs.edit()
                         .putString(PRIOR_RAVE_ID_KEY, mPriorRaveId)
                         .putInt(PRIOR_AUTHENTICATION_KEY, mPriorAuthentication)
                         .putString(CURRENT_RAVE_ID_KEY, mCurrentRaveId)
                         .putInt(CURRENT_AUTHENTICATION_KEY, mCurrentAuthentication)
                         .commit() == false)
                {
                    bfgLog.i(TAG, "Could not save cache to disk");
                }
                return null;
            }
        };
        saveToDiskTask.execute();
    }

    // If mCurrentRaveId is not set, set it using the data stored by the rave provider.
    private void getMissingRaveId()
    {
        // Runs only while the current id is null or empty, so filling it in moves that empty pair
        // into the prior slot. A provider with no cached user passes null, which setNewRaveId
        // rejects.
        if (bfgTextUtils.isEmpty(mCurrentRaveId) && auth.isInitialized()) {
            setNewRaveId(auth.getCachedCurrentUser());
        }
    }
}
