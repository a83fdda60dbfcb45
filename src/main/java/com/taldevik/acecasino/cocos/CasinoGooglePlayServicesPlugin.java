/*
 * Connects script code to Google Play Games sign-in and achievements. Lifecycle hooks create the
 * sign-in client and try a silent sign-in at start unless the user has opted out. The opt-out is a
 * flag kept in the activity's private preferences. Sign-in tries silent first and falls back to
 * the interactive UI, whose result returns through onActivityResult. Both paths end in getPlayer,
 * which stores the account and player and answers the single pending callback. Achievement calls
 * need a signed-in account. They turn script-side award names into Google keys through a map that
 * the "initalize" action fills.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;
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

public class CasinoGooglePlayServicesPlugin extends NativePlugin  {
    public static final String TAG = "GooglePlayServices";

    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENTS = 9002;
    /**
     * Compared with the result code returned by the achievements screen. It is not a request code.
     * Receiving it signs the player out here.
     */
    private static final int RC_ACHIEVEMENTS_SIGN_OUT = 10001;
    /**
     * Preference flag that stops the automatic sign-in in onStart. Cancelling the sign-in UI or
     * signing out sets it, and an explicit signIn clears it.
     */
    private static final String SIGN_IN_CANCELED_KEY = "GOOGLE_PLAY_SIGN_IN_CANCELED";

    /**
     * The one caller waiting for a sign-in outcome. It is set to null after it is answered, and a
     * new signIn replaces it.
     */
    private CallbackContext mCallbackContext;
    private GoogleSignInClient mSignInClient;
    private GoogleSignInAccount mPlayerAccount;
    private Player mCurrentPlayer;
    private SharedPreferences mSharedPrefs;

    private HashMap<String, String> mAwardNameMap;

    //----------------------------------------------------------------------------------------------
    public CasinoGooglePlayServicesPlugin() {
        mCallbackContext = null;
        mSignInClient = null;
        mPlayerAccount = null;
        mCurrentPlayer = null;
        mSharedPrefs = null;

        mAwardNameMap = new HashMap<>();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Activity activity) {
        // onCreate must run before onStart or execute, because both use mSignInClient and
        // mSharedPrefs without null checks.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder( GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN ).build();
        mSignInClient = GoogleSignIn.getClient( activity, signInOptions );

        mSharedPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onStart(Activity activity) {
        if( !mSharedPrefs.getBoolean(SIGN_IN_CANCELED_KEY, false) ) {
            // A null callback means this automatic attempt reports to no one. Success still fills
            // the player fields.
            signIn(null);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == RC_SIGN_IN ) {
            // Cancelling the sign-in UI sets the opt-out flag and answers a waiting callback with
            // an error.
            if( resultCode == Activity.RESULT_CANCELED ) {
                mSharedPrefs.edit().putBoolean(SIGN_IN_CANCELED_KEY, true).apply();
                if( mCallbackContext != null ) {
                    mCallbackContext.error("Google Play sign in was cancelled");
                    mCallbackContext = null;
                }
            }
            else {
                // Any result other than a cancel is parsed as a sign-in outcome. A failure
                // surfaces as the ApiException thrown by getResult.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    getPlayer(task.getResult(ApiException.class));
                }
                catch (ApiException apiException) {
                    if( mCallbackContext != null ) {
                        mCallbackContext.error("Google Play failed to sign in: " + apiException.getMessage());
                        mCallbackContext = null;
                    }
                }
            }
        }
        else if( requestCode == RC_ACHIEVEMENTS ) {
            if( resultCode == RC_ACHIEVEMENTS_SIGN_OUT ) {
                signOut(null);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void execute( String action, Object param, CallbackContext callbackContext) throws JSONException {
        // Every action expects param to be the text of a JSON array, including actions that never
        // read it.
        JSONArray params = new JSONArray(param.toString());

        switch( action ) {
            case "initalize":
                populateAchievementMap(params, callbackContext);
                break;

            case "isSignedIn":
                // Answers with the display name, or null when no player has been loaded yet.
                callbackContext.success((mCurrentPlayer != null) ? mCurrentPlayer.getDisplayName() : null);
                break;

            case "signIn":
                signIn(callbackContext);
                break;

            case "signOut":
                signOut(callbackContext);
                break;

            case "viewAchievements":
                viewAchievements();
                break;

            case "unlockAchievement":
                unlockAchievement(params.getString(0));
                break;

            default:
                callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void signIn(CallbackContext callbackContext ) {
        mCallbackContext = callbackContext;
        // An explicit sign-in clears the opt-out, so later starts try to sign in automatically
        // again.
        mSharedPrefs.edit().remove(SIGN_IN_CANCELED_KEY).apply();

        // Silent sign-in avoids showing UI. Only when it throws does the interactive intent start.
        // Its result returns to onActivityResult under RC_SIGN_IN, and the pending callback stays
        // stored until then.
        mSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                try {
                    GoogleSignInAccount playerAccount = task.getResult( ApiException.class );
                    getPlayer( playerAccount );
                }
                catch (ApiException apiException) {
                    Intent intent = mSignInClient.getSignInIntent();
                    cocos.startActivityForResult( intent, RC_SIGN_IN );
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private void signOut(CallbackContext callbackContext) {
        // Cleared first, so viewAchievements and unlockAchievement become no-ops and isSignedIn
        // answers null at once.
        mPlayerAccount = null;
        mCurrentPlayer = null;

        // Both calls run asynchronously and are not awaited, so the callback below may be answered
        // before they finish.
        mSignInClient.signOut();
        mSignInClient.revokeAccess();

        // Setting the opt-out stops onStart from signing the player straight back in.
        mSharedPrefs.edit().putBoolean(SIGN_IN_CANCELED_KEY, true).apply();
        cocos.performAction("onGooglePlayDisconnect");

        if( callbackContext != null ) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "success"));
        }
    }

    //----------------------------------------------------------------------------------------------
    private void getPlayer( final GoogleSignInAccount playerAccount ) {
        // Lets Play Games popups, such as achievement banners, appear over the game's view.
        Games.getGamesClient( cocos.getActivity(), playerAccount ).setViewForPopups( cocos.getView() );
        Games.getPlayersClient( cocos.getActivity(), playerAccount )
                .getCurrentPlayer()
                .addOnCompleteListener( new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        if( task.isSuccessful() ) {
                            // The account is stored only once the player loads, so a non-null
                            // mPlayerAccount means a full sign-in succeeded.
                            mPlayerAccount = playerAccount;
                            mCurrentPlayer = task.getResult();

                            if( mCallbackContext != null ) {
                                mCallbackContext.success();
                                mCallbackContext = null;
                            }
                        }
                        else if( mCallbackContext != null ) {
                            mCallbackContext.error("Google Play failed to get current player: " + task.getException().getMessage() );
                            mCallbackContext = null;
                        }
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    private void populateAchievementMap( JSONArray params, CallbackContext callbackContext ) {
        synchronized ( mAwardNameMap ) {
            try {
                for( int index = 0; index < params.length(); ++index ) {
                    JSONObject object = params.getJSONObject(index);
                    // A repeated award name overwrites the earlier key. If a later entry lacks a
                    // field, the entries already added stay in the map while the caller gets an
                    // error.
                    mAwardNameMap.put( object.getString("award_name"), object.getString("google_key") );
                }

                callbackContext.success();
            }
            catch (Exception exception) {
                callbackContext.error( "Failed to popuplate achievement map: " + exception.getMessage() );
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private String getAchievementKey( String awardName ) {
        synchronized ( mAwardNameMap ) {
            return mAwardNameMap.get( awardName );
        }
    }

    //----------------------------------------------------------------------------------------------
    private void viewAchievements() {
        // Without a signed-in account nothing happens, and execute sends no answer for this
        // action.
        if( mPlayerAccount == null ) {
            return;
        }

        Games.getAchievementsClient( cocos.getActivity(), mPlayerAccount )
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        cocos.startActivityForResult( intent, RC_ACHIEVEMENTS );
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    private void unlockAchievement(String awardName) {
        if( mPlayerAccount == null ) {
            return;
        }

        String achievementKey = getAchievementKey( awardName );
        // Award names missing from the map are ignored. The unlock itself is fire-and-forget, with
        // no result reported back.
        if( achievementKey != null ) {
            Games.getAchievementsClient( cocos.getActivity(), mPlayerAccount )
                    .unlock( achievementKey );
        }
    }
}
