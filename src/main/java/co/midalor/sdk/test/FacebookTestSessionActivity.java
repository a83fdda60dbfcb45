/*
 * Test screen for creating, checking and clearing Facebook login sessions. onCreate configures the
 * Facebook SDK with the application id from RaveSettings and verbose logging, builds a button
 * layout in code, and sets up a CallbackManager that receives activity results, so LoginManager
 * callbacks can fire. A normal session leaves the token as the SDK's current access token. A
 * special session logs in the same way, then copies the token into private SharedPreferences and
 * clears the current token, so both kinds can exist at once. updateUI shows which kinds are
 * present, and it runs on resume and after each login attempt or clear.
 */
package co.midalor.sdk.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FacebookTestSessionActivity extends Activity {
    private static final String TAG = "FacebookTestSessionActivity";

    /**
     * Static, so every instance of this activity shares it; createSession sets it to the kind of
     * session last requested.
     */
    private static boolean specialStorage = false;

    /**
     * Single-method callback that receives a session key string.
     */
    public interface SessionKeyListener {
        void onSessionKey(String sessionKey);
    }


    private TextView statusLabel;
    private Button createNormalSession;
    private Button createSpecialSession;
    private Button clearSession;
    private Button requestPermissionButton;

    private CallbackManager callbackManager;

    /**
     * Name of the preferences file and key under which the special token is kept; the setter and
     * getter below both use them.
     */
    private static final String SHARED_PREF_KEY = "co.midalor.fbtest";
    private static final String SHARED_PREF_KEY_SPECIAL_TOKEN = "SpecialToken";

    /**
     * Passing null removes the key, because SharedPreferences treats putString with null as a
     * remove. commit writes synchronously, so a following getSpecialFacebookToken sees the new
     * value.
     */
    public static void setSpecialFacebookToken(Context context, String sessionKey) {
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().
                putString(SHARED_PREF_KEY_SPECIAL_TOKEN, sessionKey).commit();
    }

    /**
     * Returns null when no special token has been saved, or after Clear Session has removed it.
     */
    public static String getSpecialFacebookToken(Context context) {
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).
                getString(SHARED_PREF_KEY_SPECIAL_TOKEN, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The application id and logging behaviours are set before sdkInitialize is called.
        FacebookSdk.setApplicationId(RaveSettings.get(RaveSettings.Facebook.ApplicationId));
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);


        // The initialize callback only logs a message; onCreate goes on without waiting for it.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                RaveLog.d(TAG, "Facebook SDK initialized");

            }
        });
        // callbackManager must exist before any login starts, because createSession registers
        // callbacks on it and onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        callbackManager = CallbackManager.Factory.create();
        createUI();
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here keeps the status current when the activity comes back to the foreground,
        // for example after the Facebook login screen closes.
        updateUI();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, LoginManager never delivers login results to the callback
        // registered in createSession.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void createUI() {
        // One LayoutParams object is shared by all five views, so a change to it, such as the
        // margin below, applies to each of them.
        LinearLayout.LayoutParams fillWidthWrapContentHeight = new LinearLayout.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        fillWidthWrapContentHeight.bottomMargin = toPx(20);

        // Vertically add buttons and status text at the top
        LinearLayout vertLayout = new LinearLayout(this);
        vertLayout.setOrientation(LinearLayout.VERTICAL);
        vertLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        vertLayout.setBackgroundColor(Color.BLACK);
        vertLayout.setPadding(toPx(50.f), toPx(50.f), toPx(50.f), toPx(50.f));

        // Stack the elements one on top of another
        statusLabel = new TextView(this);
        statusLabel.setText("Status");
        statusLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        statusLabel.setLayoutParams(fillWidthWrapContentHeight);
        statusLabel.setTextColor(Color.WHITE);
        createNormalSession = new Button(this);
        createNormalSession.setText("Create Normal Session");
        createNormalSession.setGravity(Gravity.CENTER_HORIZONTAL);
        createNormalSession.setLayoutParams(fillWidthWrapContentHeight);
        createNormalSession.setTextColor(Color.WHITE);
        createNormalSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSession(false);
            }
        });


        createSpecialSession = new Button(this);
        createSpecialSession.setText("Create Special Session");
        createSpecialSession.setGravity(Gravity.CENTER_HORIZONTAL);
        createSpecialSession.setLayoutParams(fillWidthWrapContentHeight);
        createSpecialSession.setTextColor(Color.WHITE);
        createSpecialSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSession(true);
            }
        });


        clearSession = new Button(this);
        clearSession.setText("Clear Session");
        clearSession.setGravity(Gravity.CENTER_HORIZONTAL);
        clearSession.setLayoutParams(fillWidthWrapContentHeight);
        clearSession.setTextColor(Color.WHITE);
        clearSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the default SDK session and deletes the stored special token, so the status
                // afterwards reads "No Session Found".
                LoginManager.getInstance().logOut();
                Toast.makeText(FacebookTestSessionActivity.this, "Session Cleared", Toast.LENGTH_SHORT).show();
                setSpecialFacebookToken(FacebookTestSessionActivity.this, null);
                updateUI();
            }
        });

        requestPermissionButton = new Button(this);
        requestPermissionButton.setText("Request extended permission");
        requestPermissionButton.setGravity(Gravity.CENTER_HORIZONTAL);
        requestPermissionButton.setLayoutParams(fillWidthWrapContentHeight);
        requestPermissionButton.setTextColor(Color.WHITE);
        requestPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only refreshes the status label.
                updateUI();
            }
        });

        vertLayout.addView(statusLabel);
        vertLayout.addView(createNormalSession);
        vertLayout.addView(createSpecialSession);
        vertLayout.addView(clearSession);
        vertLayout.addView(requestPermissionButton);

        setContentView(vertLayout);
    }

    /**
     * Scales by densityDpi/160, because 160 dpi is the baseline at which one dp equals one pixel.
     * For example, 50dp at 320 dpi gives 100px. The int cast truncates, so 20dp at 213 dpi gives
     * 26.625, which becomes 26.
     */
    protected int toPx(float sizeInDp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (sizeInDp * (dm.densityDpi / 160.f));
    }

    /**
     * Checks the two session kinds separately: the default session through the SDK's current
     * token, and the special session through the saved preference. This gives four possible
     * labels.
     */
    private void updateUI() {
        boolean hasDefaultSession = checkForDefaultSession();
        boolean hasSpecialSession = getSpecialFacebookToken(this) != null;
        if (hasDefaultSession && hasSpecialSession) {
            statusLabel.setText("Special and Default Session Exists");
        } else if (hasDefaultSession) {
            statusLabel.setText("Default Session Exists");
        } else if (hasSpecialSession) {
            statusLabel.setText("Special Session Exists");
        } else {
            statusLabel.setText("No Session Found");
        }
    }


    /**
     * Each outcome registers a null callback on callbackManager and then notifies the listener.
     * Success passes null, cancel passes a RaveCanceledException, and an error passes a
     * RaveException wrapping the FacebookException.
     */
    private FacebookCallback<LoginResult> createLoginCallback(final RaveCompletionListener listener) {
        return new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                RaveLog.d(TAG, "Success");
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete(null);
            }

            @Override
            public void onCancel() {
                RaveLog.d(TAG, "Cancel");
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete(new RaveCanceledException("canceled"));
            }

            @Override
            public void onError(FacebookException e) {
                RaveLog.d(TAG, "Error - " + e);
                LoginManager.getInstance().registerCallback(callbackManager, null);
                listener.onComplete(new RaveException(e));
            }
        };
    }

    /**
     * Read permissions come from a comma-separated setting and are trimmed. For example, "email,
     * public_profile" becomes ["email", "public_profile"]. StringTokenizer skips the empty token
     * between two adjacent commas.
     */
    public void createSession(final boolean isSpecial) {
        FacebookTestSessionActivity.specialStorage = isSpecial;
        List<String> permissions = new ArrayList<String>();
        StringTokenizer tokenizer =
                new StringTokenizer(RaveSettings.get(RaveSettings.Facebook.ReadPermissions), ",");
        while (tokenizer.hasMoreTokens()) {
            permissions.add(tokenizer.nextToken().trim());
        }
        RaveLog.d(TAG, "logging into Facebook with Read Permissions");
        // The callback is registered before logInWithReadPermissions, so the login result has a
        // receiver when it arrives.
        LoginManager.getInstance().registerCallback(callbackManager,
                createLoginCallback(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        // This runs for success, cancel and error alike. It saves the token only
                        // when a current token exists and is non-empty, and then clears the
                        // current token so checkForDefaultSession reports false for it.
                        if (isSpecial) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                String token = AccessToken.getCurrentAccessToken().getToken();
                                if (token != null && !"".equals(token)) {
                                    Log.i(TAG, "Saving token for special case");
                                    setSpecialFacebookToken(FacebookTestSessionActivity.this, token);
                                    AccessToken.setCurrentAccessToken(null);
                                }
                            }
                        }
                        updateUI();
                    }
                }));
        LoginManager.getInstance().logInWithReadPermissions(this, permissions);
    }

    /**
     * A default session counts as present whenever the SDK holds any current access token.
     */
    private boolean checkForDefaultSession() {
        return AccessToken.getCurrentAccessToken() != null;
    }
}
