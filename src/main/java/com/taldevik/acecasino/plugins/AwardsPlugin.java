/*
 * Bridges the Cordova JavaScript layer to two achievement services: Amazon GameCircle on devices
 * whose market source is "amazon", and Google Play Games through GameHelper otherwise. JavaScript
 * calls execute with an action string. "init" supplies a table that maps each award name to a
 * Google key and an Amazon key, and "setInitialUnlocks" supplies award names already earned.
 * Whichever of the two arrives second triggers bulkLoadAchievements, which replays every listed
 * name through unlockAchievement; the replay also runs after a Google achievement reload. Google
 * sign-in state lives in mIsGoogleSignedIn plus a persisted explicit-sign-out preference, and a
 * pending JavaScript callback waits in mCurrentSuccessCallback until sign-in succeeds or fails.
 */
package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.GameHelper;

import java.util.EnumSet;
import java.util.HashMap;

import junit.framework.Assert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as GameHelper's listener in getGoogleHelper, so onSignInSucceeded and onSignInFailed
 * arrive here.
 */
public class AwardsPlugin extends CordovaPlugin implements GameHelper.GameHelperListener
{
    /**
     * Holds the two service-specific achievement ids for one award name, exactly as the JavaScript
     * table supplied them.
     */
    private class KeyPair
    {
        String GoogleKey;
        String AmazonKey;

        public KeyPair(String googleKey, String amazonKey)
        {
            GoogleKey = googleKey;
            AmazonKey = amazonKey;
        }
    }

    /**
     * Maps award name to its KeyPair. It is filled by updateAchievementKeys and read by both key
     * lookups, each under a lock on the map itself.
     */
    private HashMap<String,KeyPair> mAchievementKeys;
    /**
     * This flag and the next record that the key table and the initial unlock list have arrived;
     * bulk loading waits until both are true.
     */
    private boolean mAchievementKeysLoaded = false;
    private boolean mInitialAchievementsSet = false;

    /**
     * Holds the JavaScript callback awaiting a Google sign-in outcome. onSignInSucceeded and
     * onSignInFailed answer it and clear it, and sign-out also clears it.
     */
    private CallbackContext mCurrentSuccessCallback;
    /**
     * Holds the award names to replay: the list from setInitialUnlocks, plus names appended when
     * an immediate unlock found no service to take it.
     */
    private JSONArray mCurrentAchievements;

    /**
     * Non-null only between GameCircle's ready callback and a not-ready callback, so every Amazon
     * path null-checks it before use.
     */
    private AmazonGamesClient mAgsClient;
    private AmazonGamesCallback mAmazonCallback;
    private EnumSet<AmazonGamesFeature> mGameFeatures;

    protected GameHelper mHelper;
    /**
     * Request code for the update dialog; onActivityResult retries sign-in when that result is
     * RESULT_OK. onActivityResult has no case for RC_DO_NOTHING, so results with that code are
     * dropped.
     */
    public final static int RC_SIGNIN_AFTER_UPDATE = 9005;
    public final static int RC_DO_NOTHING = 9006;

    // This is true when we know the user is signed in. Flag is updated in onSignIn function.
    // This is used so that we don't have to keep requesting gps connection state from helper.
    private boolean mIsGoogleSignedIn = false;

	/**
	 * Preference key. True means the player signed out, or sign-in failed without a resolution,
	 * and it stops getGoogleHelper from connecting on its own.
	 */
	private static final String EXPLICIT_SIGNOUT_GOOGLE = "ExplicitSignoutGoogle";
	private SharedPreferences mPrefs;
    
    private boolean mIsAmazonDevice = false;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // Mode 0 is Context.MODE_PRIVATE.
        mPrefs = cordova.getActivity().getSharedPreferences("GooglePlayServicesPreferences", 0);
        // The Amazon path is chosen once, here, from the reported market source; init and onResume
        // consult this flag.
        mIsAmazonDevice = "amazon".contentEquals(ExtendedDeviceInfo.getMarketSource(cordova.getActivity()));
        
        // So we don't keep getting the Google error unless the user asks for it.
        if (!mPrefs.contains(EXPLICIT_SIGNOUT_GOOGLE))
        {
        	// Defaulting to true on first run means getGoogleHelper will not connect until the
        	// player signs in through beginGoogleSignIn, which sets the flag to false.
        	mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, true).commit();
        }

        if (mIsAmazonDevice)
        {
            mAmazonCallback = new AmazonGamesCallback()
            {
                @Override
                public void onServiceNotReady(AmazonGamesStatus status)
                {
                    // Unable to connect to the GameCircle service. Disable GameCircle related features.
                    mAgsClient = null;
                }

                @Override
                public void onServiceReady(AmazonGamesClient amazonGamesClient)
                {
                    // From here on, unlockAchievement, isSignedInAmazon, beginAmazonSignIn and
                    // showAmazonGameCircle can use the client.
                    mAgsClient = amazonGamesClient;

                    mAgsClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
                }
            };

            // These are the game features that the game uses, add any additional
            // Game Features that are needed.
            mGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
        }
    
        mAchievementKeys = new HashMap<String, KeyPair>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Handles results from activities started with these codes; RC_DO_NOTHING and any other
        // code fall through untouched.
        switch (requestCode)
        {
            case RC_SIGNIN_AFTER_UPDATE:
            {
                // If the error resolution was not successful we should not resolve further errors.
                if (resultCode == Activity.RESULT_OK)
                {
                    // Retries sign-in once the user has updated Play services, reusing the
                    // callback saved when the dialog opened, so JavaScript gets its answer from
                    // this retry.
                    beginGoogleSignIn(mCurrentSuccessCallback);
                }
                break;
            }

            // Results with this code go to GameHelper so it can finish its own flow; they are
            // skipped once the helper has been discarded.
            case 9001:
            {
                if (mHelper != null)
                    mHelper.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    @Override
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);

        // GameCircle is initialized on every resume and released on every pause, so mAgsClient is
        // set again by onServiceReady after each resume.
        if (mIsAmazonDevice)
            AmazonGamesClient.initialize(cordova.getActivity(), mAmazonCallback, mGameFeatures);
    }

    @Override
    public void onPause(boolean multitasking)
    {
        super.onPause(multitasking);

        AmazonGamesClient.release();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mHelper != null)
            mHelper.onStop();

        // A NullPointerException from shutdown is logged rather than propagated out of onDestroy.
        try
        {
            AmazonGamesClient.shutdown();
        }
        catch (NullPointerException npe)
        {
            DbgUtils.loge(npe);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Starts true; only the final else branch clears it.
        boolean isFound = true;

        if ("init".equals(action))
        {
            // At this point GameCircle readiness is still pending on its callback. In bulk mode, a
            // service that is not yet connected is simply skipped for that award.
            if (mIsAmazonDevice)
                AmazonGamesClient.initialize(cordova.getActivity(), mAmazonCallback, mGameFeatures);
            else
                getGoogleHelper();

            // Expects args to be an array of objects with award_name, google_key and amazon_key
            // fields.
            updateAchievementKeys(args);

            // Covers the case where setInitialUnlocks ran before init: that earlier call could not
            // replay because the keys were missing.
            if (mInitialAchievementsSet)
                bulkLoadAchievements();
        }
        else if ("canUseGooglePlayServices".equals(action))
        {
            canUseGooglePlayServices(callbackContext);
        }
        else if ("signInGoogle".equals(action))
        {
            beginGoogleSignIn(callbackContext);
        }
        else if ("signOutGoogle".equals(action))
        {
            beginGoogleSignOut(callbackContext);
        }
        else if ("isSignedInGoogle".equals(action))
        {
            isSignedIn(callbackContext);
        }
        else if ("CallbackSuccess".equals(action))
        {
            // Answers with the current player's display name, or with null when there is no
            // current player.
            if (callbackContext != null && mHelper.mGamesClient != null)
            {
                String playerID = null;
                Player p = mHelper.mGamesClient.getCurrentPlayer();

                if (p != null)
                    playerID = p.getDisplayName();

                callbackContext.success(playerID);
            }
        }
        else if ("viewGoogleAchievements".equals(action))
        {
            displayGoogleAchievements();
        }
        else if ("resetAchievements".equals(action))
        {
            resetAllAchievements();
        }
        else if ("signInAmazon".equals(action))
        {
            beginAmazonSignIn(callbackContext);
        }
        else if ("showGameCircle".equals(action))
        {
            showAmazonGameCircle(callbackContext);
        }
        else if ("isSignedInAmazon".equals(action))
        {
            isSignedInAmazon(callbackContext);
        }
        else if ("inform".equals(action))
        {
            // args[0] is an award name. If no service takes it now, it is queued for the next bulk
            // load.
            unlockAchievement(args.getString(0), false);
        }
        else if ("setInitialUnlocks".equals(action))
        {
            setInitialUnlocks(args);
        }
        else if ("bulkLoadAchievements".equals(action))
        {
            bulkLoadAchievements();
        }
        else
        {
            isFound = false;
        }

        // For an unknown action isFound is false, so this assertion throws junit's
        // AssertionFailedError before the return is reached.
        Assert.assertTrue(isFound);
        return isFound;
    }

    private void updateAchievementKeys(JSONArray keys)
    {
        // Entries are added or overwritten by award name and never removed, so calling init again
        // merges into the existing table.
        synchronized (mAchievementKeys)
        {
            try
            {
                JSONObject keyPairObject;
                for (int i = 0; i < keys.length(); i++)
                {
                    keyPairObject = keys.getJSONObject(i);
                    // getString throws JSONException when a field is missing. The catch below then
                    // keeps the entries stored before the bad object and skips the ones after it.
                    mAchievementKeys.put(keyPairObject.getString("award_name"), new KeyPair(keyPairObject.getString("google_key"), keyPairObject.getString("amazon_key")));
                }
            }
            catch (Exception e)
            {
                DbgUtils.logf("Failed to process Achievements");
                e.printStackTrace();
            }
        
            // Set even when parsing stopped partway, so bulk loading still goes ahead with
            // whatever keys were stored.
            mAchievementKeysLoaded = true;
        }
    }

    private void setInitialUnlocks(JSONArray unlocks)
    {
        // Replaces any list built earlier by addBulkLoadAchievement, so names queued before this
        // call are not replayed.
        mCurrentAchievements = unlocks;
        mInitialAchievementsSet = true;

        if (mAchievementKeysLoaded)
        {
            bulkLoadAchievements();
        }
    }

    private void unlockAchievement(String award_name, boolean isBulkLoading)
    {
        // In bulk mode success starts true, so a name that no service accepts is not appended to
        // the list being iterated. Outside bulk mode it stays false unless a service takes the
        // unlock.
        boolean success = isBulkLoading;

        if (mIsGoogleSignedIn)
        {
            String googlePlayKey = getGoogleAchievementKey(award_name);

            if (googlePlayKey != null)
            {
                // The Google unlock is fire-and-forget; success only means the award name had a
                // Google key.
                getGoogleHelper().mGamesClient.unlockAchievement(googlePlayKey);

                success = true;
            }
            else
                DbgUtils.logf("AwardsPlugin.unlockAchievement: achievement not supported '" + award_name + "'");
        }

        if (mAgsClient != null)
        {
            // Counted as success as soon as a GameCircle client exists, before the outcome is
            // known. The callback below only logs the result.
            success = true;

            AchievementsClient acClient = mAgsClient.getAchievementsClient();
            // Progress 100 marks the achievement fully complete. The Amazon key comes from the
            // same award-name lookup and is passed on even when no entry matched.
            AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(getAmazonAchievementKey(award_name), 100f);
            handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
            {
                @Override
                public void onComplete(UpdateProgressResponse result)
                {
                    if (result.isError())
                    {
                        String errcode = "";
                        ErrorCode ec = result.getError();

                        if (ec != null)
                            errcode = ec.name();

                        DbgUtils.logf("AwardsPlugin.unlockAchievement callback: failure'" + errcode);
                    }
                    else
                    {
                        DbgUtils.logf("AwardsPlugin.unlockAchievement callback: succcess");
                    }
                }
            });
        }

        // Queues the name so a later bulk load, for example after sign-in, retries it.
        if (!success)
            addBulkLoadAchievement(award_name);
    }

    private void addBulkLoadAchievement(String achievementName)
    {
        // Created lazily when "inform" arrives before setInitialUnlocks.
        if (mCurrentAchievements == null)
            mCurrentAchievements = new JSONArray();

        synchronized (mCurrentAchievements)
        {
            mCurrentAchievements.put(achievementName);
        }
    }

    private void bulkLoadAchievements()
    {
        if (mCurrentAchievements != null)
        {
            // The lock is held for the whole loop. Bulk-mode unlocks never append, so the length
            // stays fixed while iterating, and addBulkLoadAchievement waits on the same lock.
            synchronized (mCurrentAchievements)
            {
                for (int i = 0; i < mCurrentAchievements.length(); i++)
                {
                    try
                    {
                        // An entry that cannot be read as a string is logged and skipped; the
                        // remaining names are still replayed.
                        unlockAchievement(mCurrentAchievements.getString(i), true);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onSignInFailed(boolean canResolve)
    {
        // Nullify the flag used to help with retaining state.
        mIsGoogleSignedIn = false;

        // A resolvable failure restarts user-initiated sign-in, which may show resolution UI, and
        // leaves the pending callback waiting for the next outcome.
        if (canResolve)
        {
            mHelper.beginUserInitiatedSignIn();
        }
        else
        {
            // Only consider onSignInFailed as a failure if the player did not just explicitly sign out.
            if (!mPrefs.getBoolean(EXPLICIT_SIGNOUT_GOOGLE, true))
            {
                if (mHelper == null || mHelper.getSignInError() != null)
                {
                    Toast.makeText(cordova.getActivity(), "Failed to sign into Google Play Services. Make sure your internet connection is working properly.", Toast.LENGTH_LONG).show();
                    Log.e("com.taldevik.acecasino", "Error logging into google play services.");
                }
            }

            // On failure JavaScript receives success with no argument, as opposed to success with
            // a player name when sign-in works.
            if (mCurrentSuccessCallback != null)
            {
                mCurrentSuccessCallback.success();
                mCurrentSuccessCallback = null;
            }

            if (mIsGoogleSignedIn)
            {
                // Clean up
                try
                {
                    getGoogleHelper().onStop();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Dropping the helper and setting the flag makes the next getGoogleHelper build a
            // fresh helper that does not connect on its own.
            mHelper = null;
            mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, true).commit();
        }
    }

    @Override
    public void onSignInSucceeded()
    {
        // Set a flag so that we know if the user is signed in or not.
        mIsGoogleSignedIn = true;

        // In this particular instance, we go ahead and read all the achievements so that it does not wait until the player goes to the achievements screen, then loads them.
        forceReloadGooglePlayData();

        if (mCurrentSuccessCallback != null)
        {
            String playerID = null;
            // The display name goes to JavaScript, or null when there is no current player.
            com.google.android.gms.games.Player p = mHelper.mGamesClient.getCurrentPlayer();

            if (p != null)
                    playerID = p.getDisplayName();

            mCurrentSuccessCallback.success(playerID);
            mCurrentSuccessCallback = null;
        }
    }

    /**
     * Uses its argument as an award-name key into mAchievementKeys. Returns null when the map is
     * absent or has no entry for it.
     */
    private String getGoogleAchievementKey(String amazonkey)
    {
        String googleKey = null;

        if (mAchievementKeys != null)
        {
            synchronized (mAchievementKeys)
            {
                KeyPair pair = mAchievementKeys.get(amazonkey);

                if (pair != null)
                    googleKey = pair.GoogleKey;
            }
        }

        return googleKey;
    }

    private void forceReloadGooglePlayData()
    {
        // The true argument asks for a fresh load instead of cached data.
        getGoogleHelper().mGamesClient.loadAchievements(new OnAchievementsLoadedListener()
        {
            @Override
            public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer)
            {
                // Status 0 is the success status; on any other status only the count log is
                // skipped.
                if (statusCode == 0)
                {
                    int achievementCount = buffer.getCount();

                    LOG.i("com.taldevik.acecasino", "(" + achievementCount + ") Achievements Loaded");
                }

                // Close to avoid leaks.
                buffer.close();

                // After any load, successful or not, replays the queued unlocks if the key table
                // and the unlock list are both present.
                if (mAchievementKeysLoaded && mInitialAchievementsSet)
                    bulkLoadAchievements();
            }
        }, true);
    }

    private void displayGoogleAchievements()
    {
        // Started with RC_DO_NOTHING, so its result is ignored.
        Intent our_daBomb_intent = getGoogleHelper().mGamesClient.getAchievementsIntent();

        cordova.getActivity().startActivityForResult(our_daBomb_intent, RC_DO_NOTHING);
    }

    private void resetAllAchievements()
    {
        try
        {
            // Gets an OAuth token for the helper's account and scopes, then posts it to the Games
            // management reset endpoint. Any exception, including one from a null helper, ends up
            // in the catch.
            String accountName = mHelper.getGamesClient().getCurrentAccountName();
            String _scopes = mHelper.getScopes();
            String accesstoken = GoogleAuthUtil.getToken(cordova.getActivity(), accountName, _scopes);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + accesstoken);
            httpclient.execute(httppost);

            DbgUtils.logf("Completed Resetting Achievements");
            Toast.makeText(cordova.getActivity(), "Completed Resetting Achievements... Reloading Achievement Cache.", Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            DbgUtils.logf("Failed to Reset Achievements");
            e.printStackTrace();

        }

        // Runs even when the reset failed, and creates the helper through getGoogleHelper if none
        // exists.
        forceReloadGooglePlayData();
    }

    private void canUseGooglePlayServices(CallbackContext callbackContext)
    {
        String marketSource = ExtendedDeviceInfo.getMarketSource(cordova.getActivity());
        
        // Answers 1 only when the market source is "google"; whether Play services is installed is
        // not checked here.
        if ("google".contentEquals(marketSource))
            callbackContext.success(1);
        else
            callbackContext.success(0);
    }

    private void beginGoogleSignIn(CallbackContext callbackContext)
    {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cordova.getActivity());

        // The update dialog uses RC_SIGNIN_AFTER_UPDATE so onActivityResult can retry, and the
        // callback is saved for that retry.
        if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
        {
            GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, cordova.getActivity(), RC_SIGNIN_AFTER_UPDATE).show();
            mCurrentSuccessCallback = callbackContext;
        }
        else if (result != ConnectionResult.SUCCESS)
        {
            // The current version of general play services is not compatible with the game.
            GooglePlayServicesUtil.getErrorDialog(result, cordova.getActivity(), RC_DO_NOTHING).show();
            // This dialog's result is ignored, so the saved callback is answered only if a later
            // sign-in outcome arrives.
            mCurrentSuccessCallback = callbackContext;
        }
        else
        {
            // Clear our representation of explicit sign out.
            mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, false).commit();

            // If we are already signed in, just log it.
            if (mIsGoogleSignedIn)
            {
                // In this branch the JavaScript callback is not answered.
                DbgUtils.logf("AwardsPlugin.signIn while already signed in");
            }
            else
            {
                mCurrentSuccessCallback = callbackContext;

                // Accessing the helper should get it to sign in.
                getGoogleHelper().onStart(cordova.getActivity());
            }
        }
    }

    private void beginGoogleSignOut(CallbackContext callbackContext)
    {
		// Save off an explicit sign out in the preferences - it will be used to determine whether to silently sign in when midway through play service connection.
        mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, true).commit();

        if (mIsGoogleSignedIn)
        {
            // Signs out, stops and then discards the helper, so the next access builds a fresh
            // one. The preference set above keeps it from connecting on its own.
            getGoogleHelper().signOut();

            // Set a flag so that we know if the user is signed in or not.
            mIsGoogleSignedIn = false;
            mHelper.onStop();
            
            mHelper = null;
            mCurrentSuccessCallback = null;

            Toast.makeText(cordova.getActivity(), "Signed out of Google Play.", Toast.LENGTH_LONG).show();
            
			// Save in preferences
            mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, true).commit();

            if (callbackContext != null)
                callbackContext.success();
        }
        else
        {
            // In this branch the JavaScript callback is not answered.
            DbgUtils.logf("AwardsPlugin.signOut while already signed out");
        }
    }

    private void isSignedIn(CallbackContext callbackContext)
    {
        if (callbackContext != null)
        {
            String playerID = null;
            // getGoogleHelper builds the helper if needed, and may start a connection. The cached
            // sign-in flag is then refreshed from the live connection state.
            GamesClient gcl = getGoogleHelper().getGamesClient();

            mIsGoogleSignedIn = gcl != null && gcl.isConnected();

            // If the user is signed in, just pass their name back to jS.
            if (mIsGoogleSignedIn)
            {
                com.google.android.gms.games.Player p = mHelper.mGamesClient.getCurrentPlayer();

                if (p != null)
                    playerID = p.getDisplayName();

                callbackContext.success(playerID);
            }
            else
            {
                // Answers null so JavaScript gets a reply even when not connected.
                callbackContext.success(playerID);
            }
        }
    }

    /**
     * Lazily builds the one shared GameHelper and registers this plugin as its listener. It
     * connects at once unless the explicit-sign-out preference is true; the preference is read
     * with a false default, but initialize always writes it first.
     */
    public GameHelper getGoogleHelper()
    {
        if (mHelper == null)
        {
            Activity activity = cordova.getActivity();
            mHelper = new GameHelper(activity);
            
			// Enable debug logs
            mHelper.enableDebugLog(true, "com.taldevik.acecasino");

            // Pass in ourselves so we can get the callbacks from it.
            mHelper.setup(this, 1);
            
			// Our variable telling us we are explicitly signed out overrides the silent auth check.
            if (!mPrefs.getBoolean(EXPLICIT_SIGNOUT_GOOGLE, false))
            {
            	mHelper.onStart(activity);
            }
        }

        return mHelper;
    }

	public boolean isGoogleServiceAvailable()
	{
        // Returns true only for ConnectionResult.SUCCESS; an outdated or missing Play services
        // counts as unavailable.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(cordova.getActivity());
        
        return result == ConnectionResult.SUCCESS;
	}
    
    private void isSignedInAmazon(final CallbackContext callbackContext)
    {
        if (callbackContext != null)
        {
            // Without a ready client, null is returned at once, so JavaScript always gets a reply.
            if (mAgsClient != null)
            {
                mAgsClient.getProfilesClient().getLocalPlayerProfile().setCallback(new AGResponseCallback<RequestPlayerProfileResponse>()
                {
                    @Override
                    public void onComplete(RequestPlayerProfileResponse result)
                    {
                        if (result.isError())
                        {
                            DbgUtils.logf("AwardsPlugin: GameCircleGetPlayerAlias ERROR: " + result.getError());

                            // The error is logged and JavaScript receives null, the same answer as
                            // when no client exists.
                            callbackContext.success((String)null);
                        }
                        else
                        {
                            DbgUtils.logf("AwardsPlugin: GameCircleGetPlayerAlias OK");

                            String playerAlias = result.getPlayer().getAlias();

                            callbackContext.success(playerAlias);
                        }
                    }
                });
            }
            else
            {
                callbackContext.success((String)null);
            }
        }
    }

    /**
     * Does nothing when GameCircle is not ready.
     */
    private void beginAmazonSignIn(CallbackContext callbackContext)
    {
        if (mAgsClient != null)
            mAgsClient.showSignInPage((Object[]) null);
    }

    private void showAmazonGameCircle(CallbackContext callbackContext)
    {
        if (mAgsClient != null)
            mAgsClient.showGameCircle((Object[]) null);
    }

    /**
     * Mirrors getGoogleAchievementKey: same award-name lookup, but it returns the Amazon id.
     */
    private String getAmazonAchievementKey(String googlekey)
    {
        String amazonKey = null;

        if (mAchievementKeys != null)
        {
            synchronized (mAchievementKeys)
            {
                KeyPair pair = mAchievementKeys.get(googlekey);

                if (pair != null)
                    amazonKey = pair.AmazonKey;
            }
        }

        return amazonKey;
    }
}
