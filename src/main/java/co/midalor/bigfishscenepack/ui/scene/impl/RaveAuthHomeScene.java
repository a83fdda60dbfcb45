/*
 * Drives a modal sign-in home screen, built from an XML layout and a CSS file, that offers email
 * registration, email login, Facebook login and, when enabled, Google login. Tap listeners
 * registered in the constructor open the email sign-up or login scenes, or start a third-party
 * login widget whose result comes back through onLoginWidgetCompletion. That method either shows
 * the login-successful scene through doPostLogin or reports the error. If the app's activities are
 * not resumed, it instead saves the result and sets a static pending flag, which the next onResume
 * replays after a one-second delay. Any tap made while already authenticated is sent to
 * invalidStateExitToWelcome.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.RavePluginType;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

public class RaveAuthHomeScene
        extends ModalWindowScene {
    private static final String TAG = RaveAuthHomeScene.class.getSimpleName();

    private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";
    private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";

    /**
     * Event names the XML layout binds to tap listeners in initializeEventListeners; each must
     * match the name used in the layout, or the button does nothing.
     */
    private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";
    private static final String BFG_REGISTER_WITH_EMAIL_EVENT = "handleSignUp";
    private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";
    private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGoogle";

    /**
     * Only one of the two layouts supplies these buttons, so any of them may stay null; every use
     * below checks for null first.
     */
    private Button mFacebookLoginButton;
    private Button mGoogleLoginButton;
    private Button mBfgRegisterButton;
    private Button mBfgExistingAccountButton;

    /**
     * Keeps the login-successful scene to a single showing; onStart and invalidStateExitToWelcome
     * reset it to false.
     */
    private boolean mPostLoginDone = false;
    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs the
     * scene, and the delayed runnables in onResume and onLoginWidgetCompletion run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Static, so shared by every instance and kept when the scene is recreated. It is true from a
     * third-party login tap until that widget completes or the four-second timer in onResume
     * clears it.
     */
    private static boolean sLoginFlowInitiated = false;
    /**
     * Set when a login result arrives while activities are paused, so the next onResume can replay
     * it; cleared once onLoginWidgetCompletion runs with activities resumed.
     */
    private static boolean sWelcomeSceneNavigationPending = false;

    public RaveAuthHomeScene(Activity context) {
        super(context);
        // Listeners are registered by event name before any view exists, so they are in place when
        // the layout is created.
        initializeEventListeners();
    }

    @Override
    public void onSceneViewCreated(ViewGroup containerView) {
        // The layout holds two alternative sections, and only the one matching
        // hasEnabledGoogleLogin is shown. If either section is missing, no button fields are
        // assigned and the null checks elsewhere skip them.
        View enabledLoginLayout = findViewByXMLId("google-enabled");
        View disabledLoginLayout = findViewByXMLId("google-disabled");

        if (enabledLoginLayout != null && disabledLoginLayout != null) {
            if (this.hasEnabledGoogleLogin()) {
                enabledLoginLayout.setVisibility(View.VISIBLE);
                disabledLoginLayout.setVisibility(View.GONE);
                mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-enabled");
                mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");
                mBfgExistingAccountButton = (Button) findViewByXMLId("existing-account-button-google-enabled");
                mBfgRegisterButton = (Button) findViewByXMLId("register-button-google-enabled");
            } else {
                enabledLoginLayout.setVisibility(View.GONE);
                disabledLoginLayout.setVisibility(View.VISIBLE);
                // The Google button is not looked up in this branch, so mGoogleLoginButton keeps
                // whatever it held before, which is null on a first creation.
                mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-disabled");
                mBfgExistingAccountButton = (Button) findViewByXMLId("existing-account-button-google-disabled");
                mBfgRegisterButton = (Button) findViewByXMLId("register-button-google-disabled");
            }
        }

        addAutomationSupport();
        configureTouchListeners();
    }

    private void configureTouchListeners() {
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        if (mBfgRegisterButton != null) {
            mBfgRegisterButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        if (mBfgExistingAccountButton != null) {
            mBfgExistingAccountButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The privacy text links are rewired on every resume so their taps open the in-app privacy
        // and terms screens.
        interceptPrivacy(getLocalizedString("BFTermsAndPrivacy"));

        final String pluginKeyName = getPluginKeyNameInstance();

        // Three exclusive cases. If a third-party login started but no result is waiting, the
        // cancel button is shown again after 4000 ms and the flag is cleared. If a result was
        // saved while paused and a plugin key exists, it is replayed after 1000 ms. Otherwise an
        // already authenticated user simply closes every scene.
        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCancelButtonVisibility(View.VISIBLE);
                    sLoginFlowInitiated = false;
                }
            }, 4000);
        } else if (sWelcomeSceneNavigationPending && !bfgTextUtils.isEmpty(pluginKeyName)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
                }
            }, 1000);
        } else if (MidaLor.isAuthenticated()) {
            dismissAll();
        }

        // Runs in every case, so buttons disabled by a third-party tap become usable again after
        // returning to the screen.
        enableLoginOptions();
    }

    private void interceptPrivacy(CharSequence singUpSentence) {
        TextView textView = (TextView) findViewByXMLId("privacy-statement");
        if (textView != null) {
            HtmlTextView.prepareTextView(textView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View v, String url) {
                    // Only the URL path is compared, case-insensitively, so the host part of the
                    // link does not affect the match. Returning true marks the link as handled,
                    // while false for any other link leaves it to the callback's caller.
                    if (url != null) {
                        Uri clickedUri = Uri.parse(url);
                        String path = clickedUri.getPath();
                        if (path.equalsIgnoreCase(Uri.parse("https://www.telvator.VAR_COUNTRY_CODE/company/privacy.html").getPath())) {
                            bfgManager.sharedInstance().showPrivacy();
                            return true;
                        }
                        if (path.equalsIgnoreCase(Uri.parse("https://www.telvator.VAR_COUNTRY_CODE/company/terms.html").getPath())) {
                            bfgManager.sharedInstance().showTerms();
                            return true;
                        }
                    }
                    return false;
                }
            }, singUpSentence);
        }
    }

    /**
     * Central handler for a third-party login result. When called while activities are not
     * resumed, it defers the work: the key and error are saved and the pending flag is set for
     * onResume to replay.
     */
    private void onLoginWidgetCompletion(String pluginKeyName, RaveException error) {
        if (!bfgManagerInternal.activitiesStateResumed()) {
            sWelcomeSceneNavigationPending = true;
            saveRaveInstanceState(pluginKeyName, error);
            return;
        }
        sWelcomeSceneNavigationPending = false;

        // A null error means success. The error branches are checked in order, so a no-network
        // error is handled before the type checks, and a cause of already-authenticated is checked
        // before the numeric codes.
        if (error == null) {
            doPostLogin(pluginKeyName);
        } else {
            if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(error)) {
                // Posted rather than shown directly, so the offline dialog appears on the
                // handler's thread after the current callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOfflineDialog();
                    }
                });
            } else if (error instanceof RaveCanceledException) {
                // A user cancellation is only logged; no dialog is shown.
                bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
            } else if (error instanceof RavePluginConfigurationException) {
                bfgLog.e(TAG, "RavePluginConfigurationException: " + error.getMessage());
                showErrorAlertDialog(getLocalizedString("Unknown error occurred. Please contact developers."));
            } else if (isRaveAlreadyAuthenticatedCause(error)) {
                invalidStateExitToWelcome();
            } else if (error.getErrorCode() == 442 || error.getErrorCode() == 445) {
                showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                    @Override
                    public void onDismiss(boolean buttonClick) {
                        setSceneIsBusy(false);
                        ((RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
                        doPostLogin(pluginKeyName);
                    }
                }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
            }
        }
    }

    /**
     * A second call before onStart does nothing. For example, a widget callback and a resumed
     * replay both reaching here show the scene once. The flag is set only after show() returns.
     */
    private void doPostLogin(String pluginKeyName) {
        if (!mPostLoginDone) {
            ModalWindowScene loginSuccessfulScene = getLoginSuccessfulScene(pluginKeyName);
            loginSuccessfulScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
            loginSuccessfulScene.show();
            mPostLoginDone = true;
        }
    }

    private void initializeEventListeners() {
        this.addOnTapListener(BFG_REGISTER_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener first rejects taps made while already authenticated and sends the
                // user on as in invalidStateExitToWelcome, instead of opening a new sign-in flow.
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to create a Big Fish account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
                try {
                    final RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(getActivity(), null);
                    signUpEmailScene.setSceneCompleteListener(RaveAuthHomeScene.this.getDefaultSceneCompleteListener());

                    signUpEmailScene.show();
                } catch (RaveAlreadyAuthenticatedException ae) {
                    bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                    invalidStateExitToWelcome();
                } catch (Exception e) {
                    if (RaveAuthHomeScene.this.isRaveAlreadyAuthenticatedCause(e)) {
                        bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                        invalidStateExitToWelcome();
                    } else {
                        String errorMessage = "An Unexpected error occurred while authenticating user";
                        if (!bfgTextUtils.isEmpty(e.getMessage())) {
                            errorMessage = e.getMessage();
                        }
                        bfgLog.e(TAG, errorMessage);
                    }
                }
            }
        });

        this.addOnTapListener(BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to login with a Big Fish account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
                try {
                    final RaveLoginScene loginScene = new RaveLoginScene(getActivity());
                    loginScene.setSceneCompleteListener(RaveAuthHomeScene.this.getDefaultSceneCompleteListener());
                    loginScene.show();
                } catch (RaveAlreadyAuthenticatedException ae) {
                    bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                    invalidStateExitToWelcome();
                } catch (Exception e) {
                    if (RaveAuthHomeScene.this.isRaveAlreadyAuthenticatedCause(e)) {
                        bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                        invalidStateExitToWelcome();
                    } else {
                        String errorMessage = "An Unexpected error occurred while authenticating user";
                        if (!bfgTextUtils.isEmpty(e.getMessage())) {
                            errorMessage = e.getMessage();
                        }
                        bfgLog.e(TAG, errorMessage);
                    }
                }
            }
        });

        this.addOnTapListener(BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
                // Login buttons are disabled and the static in-progress flag is set before the
                // widget opens, so a repeated tap cannot start a second flow.
                disableLoginOptions();
                onStartUserLogin();
                onThirdPartyWidgetClicked(v.getContext(),
                        "Facebook",
                        new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                // The widget's completion re-enables the buttons and clears the
                                // in-progress flag before handing the result to the shared
                                // handler.
                                enableLoginOptions();
                                sLoginFlowInitiated = false;
                                onLoginWidgetCompletion("Facebook", error);
                            }
                        });
            }
        });

        this.addOnTapListener(BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
                    invalidStateExitToWelcome();
                    return;
                }
                disableLoginOptions();
                onStartUserLogin();
                onThirdPartyWidgetClicked(view.getContext(),
                        "Google",
                        new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException error) {
                                enableLoginOptions();
                                sLoginFlowInitiated = false;
                                onLoginWidgetCompletion("Google", error);
                            }
                        });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each new start allows the success scene to be shown again.
        mPostLoginDone = false;
    }

    private void onStartUserLogin() {
        sLoginFlowInitiated = true;
    }

    /**
     * Used whenever the user turns out to be already authenticated. It clears the busy state and
     * the post-login guard so that doPostLogin shows the success scene for the plugin that is
     * currently authenticated. If no plugin name is known, it logs and closes all scenes.
     */
    private void invalidStateExitToWelcome() {
        mPostLoginDone = false;
        setSceneIsBusy(false);

        RavePluginType currentAuthenticatedPlugin = bfgRave.sharedInstance().getCurrentAuthenticatedPluginType();
        if (currentAuthenticatedPlugin.getRavePluginName() != null) {
            doPostLogin(currentAuthenticatedPlugin.getRavePluginName());
        } else {
            bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
            dismissAll();
        }
    }

    private void enableLoginOptions() {
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setEnabled(true);
            mFacebookLoginButton.setFocusable(true);
        }
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setEnabled(true);
            mGoogleLoginButton.setFocusable(true);
        }
        if (mBfgRegisterButton != null) {
            mBfgRegisterButton.setEnabled(true);
            mBfgRegisterButton.setFocusable(true);
        }
        if (mBfgExistingAccountButton != null) {
            mBfgExistingAccountButton.setEnabled(true);
            mBfgExistingAccountButton.setFocusable(true);
        }
    }

    /**
     * Only the Facebook and Google buttons are disabled here, while enableLoginOptions re-enables
     * all four.
     */
    private void disableLoginOptions() {
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setEnabled(false);
            mFacebookLoginButton.setFocusable(false);
        }
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setEnabled(false);
            mGoogleLoginButton.setFocusable(false);
        }
    }

    /**
     * Names of the layout and style resources the base scene loads to build this screen.
     */
    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    private void addAutomationSupport() {
    }
}
