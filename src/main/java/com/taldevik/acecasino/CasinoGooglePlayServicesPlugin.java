/*
 * Connects the game to Google Play Games for sign-in, the current player and achievements.
 * onCreate builds the sign-in client and opens preferences. onStart then signs in automatically
 * unless a saved "canceled" flag is set. Signing out or dismissing the sign-in screen sets that
 * flag, and an explicit signIn clears it. Sign-in tries silently first and falls back to the
 * interactive screen, whose result returns through onActivityResult. Both routes end in getPlayer,
 * which stores the account and player and answers the pending callback once. Achievement calls
 * need a signed-in account and the name-to-key map filled by "initalize".
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasinoGooglePlayServicesPlugin extends NativePlugin {

    public static final String TAG = "GooglePlayServices";

    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen.
     */
    private static final int RC_ACHIEVEMENTS = 9002;
    /**
     * Compared against the result code, not the request code, of the achievements screen; getting
     * it back signs the player out.
     */
    private static final int RC_ACHIEVEMENTS_SIGN_OUT = 10001;

    private static final String SIGN_IN_CANCELED_KEY = "GOOGLE_PLAY_SIGN_IN_CANCELED";

    /**
     * At most one pending sign-in caller. A new signIn replaces it, and each path that answers it
     * sets it back to null so it is answered only once.
     */
    private CallbackContext mCallbackContext = null;

    private GoogleSignInClient mSignInClient = null;
    /**
     * Set only after the player lookup succeeds, and cleared by signOut; achievement calls do
     * nothing while it is null.
     */
    private GoogleSignInAccount mPlayerAccount;
    private Player mCurrentPlayer = null;

    private SharedPreferences mSharedPrefs = null;

    // Achievement award name to google key map
    private HashMap<String, String> mAwardNameMap = new HashMap<String, String>();

    CasinoGooglePlayServicesPlugin(Main main)
    {

        super(main);
    }

    @Override
    public void onCreate()
    {
        // Uses the standard Games sign-in options with nothing added.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();

        mSignInClient = GoogleSignIn.getClient(activity, signInOptions);

        // Preferences private to this activity, holding only the sign-in-canceled flag.
        mSharedPrefs = activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void onStart()
    {
        // Missing key reads as false, so a first launch tries to sign in.
        boolean SignInCanceled = mSharedPrefs.getBoolean(SIGN_IN_CANCELED_KEY, false);
        if (SignInCanceled == false) {

            // Automatic sign-in has no caller to answer, so the callback is null.
            signIn(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
        super.onActivityResult(requestCode, resultCode, intentData);

        if(requestCode == RC_SIGN_IN)
        {
            // Dismissing the sign-in screen stops future automatic attempts.
            if (resultCode == Activity.RESULT_CANCELED) {

                // Saved flag stops onStart from bringing the sign-in screen back on every launch.
                mSharedPrefs.edit().putBoolean(SIGN_IN_CANCELED_KEY, true).apply();

                if (mCallbackContext != null) {
                    mCallbackContext.error("Google Play sign-in was canceled");
                    mCallbackContext = null;
                }

            }
            else {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intentData);

                try {
                    // On success, getPlayer answers the pending callback once the player lookup
                    // finishes.
                    getPlayer(task.getResult(ApiException.class));

                } catch (ApiException apiException) {
                    if (mCallbackContext != null) {
                        mCallbackContext.error("Google Play failed to sign in: " + apiException.getMessage());
                        mCallbackContext = null;
                    }
                }
            }
        }
        else if (requestCode == RC_ACHIEVEMENTS) {
            // resultCode, not requestCode, carries the sign-out signal from the achievements
            // screen.
            if (resultCode == RC_ACHIEVEMENTS_SIGN_OUT) {
                signOut(null);
            }
        }
    }

    @Override
    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException
    {
        // args must be JSON array text; unlockAchievement reads the award name at index 0, and
        // initalize reads objects from every index.
        JSONArray params = new JSONArray(args.toString());

        // The action string is matched exactly as spelled, so the calling script must send
        // "initalize".
        if (action.equals("initalize")) {

            populateAchievementMap(params, callbackContext);
        }
        else if (action.equals("isSignedIn")) {
            String displayName = null;

            if (mCurrentPlayer != null) {

                displayName = mCurrentPlayer.getDisplayName();
            }

            // Succeeds with null when no player has been loaded.
            callbackContext.success(displayName);
        }
        else if (action.equals("signIn")) {

            signIn(callbackContext);
        }
        else if (action.equals("signOut")) {

            signOut(callbackContext);
        }
        else if (action.equals("viewAchievements")) {

            // viewAchievements and unlockAchievement never answer callbackContext.
            viewAchievements();
        }
        else if (action.equals("unlockAchievement")) {

            unlockAchievement(params.getString(0));
        }
        else {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        }
    }

    private void signIn(CallbackContext callbackContext)
    {
        mCallbackContext = callbackContext;

        // An explicit sign-in clears the saved cancel, so later onStart calls try again
        // automatically.
        mSharedPrefs.edit().remove(SIGN_IN_CANCELED_KEY).apply();

        // Silent sign-in uses an already authorised account; if it fails, the interactive screen
        // opens, and its result comes back as RC_SIGN_IN.
        mSignInClient.silentSignIn()
            .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                    try {
                        getPlayer(task.getResult(ApiException.class));

                    } catch (ApiException apiException) {

                        // If silent sign-in failed, try normal sign-in
                        activity.startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
                    }
                }
            });
    }

    private void signOut(CallbackContext callbackContext)
    {
        // Local state is cleared first, so isSignedIn reports null and achievement calls stop
        // right away.
        mPlayerAccount = null;

        mCurrentPlayer = null;

        // signOut and revokeAccess both start tasks whose results are not awaited.
        mSignInClient.signOut();

        mSignInClient.revokeAccess();

        // Stops automatic sign-in at the next onStart until signIn is called again.
        mSharedPrefs.edit().putBoolean(SIGN_IN_CANCELED_KEY, true).apply();

        ((Main)activity).performAction("onGooglePlayDisconnect");

        if (callbackContext != null)
        {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "success");

            callbackContext.sendPluginResult(result);
        }
    }

    private void getPlayer(GoogleSignInAccount signInAccount)
    {
        // Games popups are attached to the game's GL view so they can show over it.
        Games.getGamesClient(activity, signInAccount)
            .setViewForPopups(((Main)activity).getGLSurfaceView());

        Games.getPlayersClient(activity, signInAccount)
            .getCurrentPlayer()
            .addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {

                    // Account and player are stored together only on success; a failed lookup
                    // keeps any earlier values.
                    if (task.isSuccessful() == true) {

                        mPlayerAccount = signInAccount;

                        mCurrentPlayer = task.getResult();

                        if (mCallbackContext != null) {
                            mCallbackContext.success();

                            mCallbackContext = null;
                        }

                    }
                    else if (mCallbackContext != null) {
                        mCallbackContext.error("Google Play failed to get current player: " + task.getException().getMessage());

                        mCallbackContext = null;
                    }
                }
            });
    }

    private void populateAchievementMap(JSONArray params, CallbackContext callbackContext)
    {
        synchronized (mAwardNameMap)
        {
            try {
                // Each element needs award_name and google_key. A repeated award_name keeps the
                // last key, and a bad element stops the loop, leaving earlier entries in the map
                // and reporting an error.
                for (int i = 0; i < params.length(); i++) {
                    JSONObject data = params.getJSONObject(i);

                    mAwardNameMap.put(data.getString("award_name"), data.getString("google_key"));
                }

                callbackContext.success();
            }
            catch (Exception e) {

                callbackContext.error("Failed to popuplate achievement map: " + e.getMessage());
            }
        }
    }

    private String getAchievementKey(String awardName)
    {
        synchronized (mAwardNameMap)
        {
            // Both map accesses lock the map itself, so a lookup never runs during an update; null
            // means the name is unknown.
            return mAwardNameMap.get(awardName);
        }
    }

    private void viewAchievements()
    {
        // Before sign-in finishes, this returns without any response.
        if(mPlayerAccount == null)
            return;

        Games.getAchievementsClient(activity, mPlayerAccount)
            .getAchievementsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    activity.startActivityForResult(intent, RC_ACHIEVEMENTS);
                }
            });
    }

    private void unlockAchievement(String awardName)
    {
        if(mPlayerAccount == null)
            return;

        String achievementKey = getAchievementKey(awardName);

        // Unknown award names are ignored.
        if (achievementKey != null)
            Games.getAchievementsClient(activity, mPlayerAccount).unlock(achievementKey);
    }
}
