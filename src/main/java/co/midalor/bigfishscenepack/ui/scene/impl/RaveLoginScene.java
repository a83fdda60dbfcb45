/*
 * Presents a modal sign-in scene that offers email and password login against the "BigFish"
 * connect plugin, plus Facebook and Google login. The email path checks the fields and calls
 * loginWithBigFish, which starts the plugin login. The plugin then calls the Authenticator
 * installed in onResume, which checks the account and signs in through SusiAPI. Every login path
 * reports to onLoginWidgetCompletion. If the activities are not resumed, that method saves the
 * result and sets a static pending flag, and onResume replays the result one second later. Static
 * email, password and flow flags are shared across instances, while mPostLoginDone keeps the
 * success scene from being posted twice before the next onStart.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.RavePluginType;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * The static fields below belong to the class, not to one scene, so the typed email, cached
 * password and flow flags carry over when a new RaveLoginScene is built.
 */
public class RaveLoginScene extends ModalWindowScene {

   private static final String TAG = "RaveLoginScene";
   /**
    * Both event names are also used as the tap-target ids passed to addOnTapListener for the
    * social login buttons.
    */
   private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGoogle";
   private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";

   /**
    * Returned by getXmlResourceFileName as the layout for this scene.
    */
   private String mXmlResourceFileName = "LoginScene.xml";
   private Button mFacebookLoginButton;
   private Button mGoogleLoginButton;

   /**
    * Assigned in onSceneViewCreated. The password field's Enter or Done action clicks it, so that
    * action depends on the view having been created.
    */
   private Button signInButton = null;

   /**
    * Written by the second constructor, the email tap, the forgot-password result, onPause and a
    * successful post-login. It is read by the Authenticator for both the account check and the
    * sign-in call.
    */
   private static String sEmail;

   /**
    * The no-argument Handler binds to the looper of the thread that builds the scene. Work posted
    * here from login callbacks runs on that thread.
    */
   private final Handler mHandler = new Handler();

   /**
    * Guards doPostLogin so that only the first call posts the success scene. onStart and
    * invalidStateExitToWelcome set it back to false.
    */
   private boolean mPostLoginDone = false; 

   // Represents the fact that a user interacted with one of the non-BFID login
   // options (e.g. Google, Facebook)
   private static boolean sLoginFlowInitiated;

   // Indicates that later (presumably) after the application has been resumed
   // a scene after login is to be shown.
   private static boolean sWelcomeSceneNavigationPending;

   /**
    * Refuses to build the scene for a user who is already signed in. Otherwise it registers the
    * tap handlers right away.
    */
   public RaveLoginScene(final Activity context) throws RaveAlreadyAuthenticatedException {
      super(context);
      if (MidaLor.isAuthenticated())
         throw new RaveAlreadyAuthenticatedException();
      addOnTapListeners();
   }

   /**
    * this(context) runs the authentication check and registers the listeners first, and only then
    * overwrites the static email. Passing null clears it, so onSceneViewCreated falls back to the
    * last used address.
    */
   public RaveLoginScene(final Activity context, String email) throws RaveAlreadyAuthenticatedException {
      this(context);
      sEmail = email;
   }

   @Override
   protected String getXmlResourceFileName() {
      return mXmlResourceFileName;
   }

   @Override
   protected String getCSSResourceFileName() {
      return "LoginScene.css";
   }

   /**
    * Registers five tap handlers. Each one first checks MidaLor.isAuthenticated and, if the user
    * is already signed in, exits through invalidStateExitToWelcome instead of starting another
    * flow.
    */
   protected void addOnTapListeners() {
      addOnTapListener("loginWithEmail", new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            if(MidaLor.isAuthenticated()) {
               bfgLog.e(TAG, "Invalid attempt to invoke Login with Email. User is already authenticated");
               invalidStateExitToWelcome();
               return;
            }

            // When offline, only the offline dialog is shown and neither field is validated.
            if (MidaLor.isNetworkAvailable()) {
               sEmail = mEmailTextField.getText().toString();
               // An invalid email does not return at once, so the password is also checked and
               // both errors can show together.
               if (sEmail.isEmpty() || !BFIDConnectPlugin.isValidEmail(sEmail)) {
                  sHasPrimaryEmailError = true;
                  if (mInvalidEmailErrorDialog != null) {
                     mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                  }
                  // email field, error state
                  updateTextBoxState(0, 2);
               }

               String password = mPasswordTextField.getText().toString();
               // Accepts lengths 5 through 12 inclusive. For example, "abcd" (4 chars) fails, a
               // 12-char password passes, and a 13-char one fails.
               boolean isValid = !(password.length() == 0 || password.length() < 5 || password.length() > 12);
               if (!isValid) {
                  sHasPrimaryPasswordError = true;
                  mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                  // password field, error state
                  updateTextBoxState(1, 2);
               }

               // The static flags can be set above or left over from an earlier attempt until
               // resetErrorFlags clears them. Either one stops the attempt before any network
               // call.
               if (sHasPrimaryEmailError || sHasPrimaryPasswordError)
                  return;

               loginWithBigFish();
            } else {
               showOfflineDialog();
            }
         }

      });

      // Opens the sign-up scene. The email is carried over only when the Authenticator has marked
      // it as having no Big Fish account.
      addOnTapListener("signUp", new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            if (MidaLor.isAuthenticated()) {
               bfgLog.e(TAG, "Invalid attempt to create a Big Fish account. User is already authenticated");
               invalidStateExitToWelcome();
               return;
            }
            try {
               ModalWindowScene raveSignUpEmailScene = null;
               if (sHasSecondaryEmailError) {
                  // The entered email has no Big Fish account yet, so pass it on to sign up
                  raveSignUpEmailScene = new RaveSignUpEmailScene(getActivity(), sEmail);
               } else {
                  raveSignUpEmailScene = new RaveSignUpEmailScene(getActivity(), null);
               }
               // The flags are reset only after the constructor is chosen, because that choice
               // reads sHasSecondaryEmailError.
               resetErrorFlags();
               clearPassword();
               // Setup the scene complete listener and then show the scene
               raveSignUpEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
               raveSignUpEmailScene.show();
            } catch (RaveAlreadyAuthenticatedException e) {
               bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
               invalidStateExitToWelcome();
            } catch (Exception e) {
               // Other exceptions are tested with isRaveAlreadyAuthenticatedCause. A match takes
               // the same exit to the welcome flow, and anything else is only logged while this
               // scene stays open.
               if (isRaveAlreadyAuthenticatedCause(e)) {
                  bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                  invalidStateExitToWelcome();
               } else {
                  bfgLog.e(TAG, bfgTextUtils.isEmpty(e.getMessage())
                           ? "An Unexpected error occurred while authenticating user" : e.getMessage());
               }
            }
         }
      });

      // handle forgot password.
      addOnTapListener("handleForgot", new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            if (MidaLor.isAuthenticated()) {
               bfgLog.e(TAG, "Invalid attempt to access Forgot Password scene. User is already authenticated");
               invalidStateExitToWelcome();
               return;
            }

            // Error state and the password are cleared before the forgot-password scene opens,
            // which is given the current sEmail.
            resetErrorFlags();
            clearPassword();

            try {
               RaveForgotPasswordScene raveForgotPasswordScene = new RaveForgotPasswordScene(getActivity(), sEmail);
               raveForgotPasswordScene.setForgotPasswordListener(new BigFishForgotPasswordListener() {
                  @Override
                  public void onSceneComplete(RaveCallbackResult result, RaveException exception, String email) {
                     // Only a successful result with no exception copies the returned email back.
                     // An empty email still replaces sEmail but leaves the text field unchanged.
                     if ((result == RaveCallbackResult.RESULT_SUCCESSFUL) && (exception == null)) {
                        sEmail = email;
                        if (!bfgTextUtils.isEmpty(sEmail)) {
                           mEmailTextField.setText(sEmail);
                           // set the cursor at the end of the text.
                           mEmailTextField.setSelection(sEmail.length());
                        }
                     }
                  }
               });

               // Setup the scene complete listener and then show the scene
               raveForgotPasswordScene.setSceneCompleteListener(null);
               raveForgotPasswordScene.show();
            } catch (RaveAlreadyAuthenticatedException e) {
               bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene.");
               invalidStateExitToWelcome();
            } catch (Exception e) {
               if (isRaveAlreadyAuthenticatedCause(e)) {
                  bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                  invalidStateExitToWelcome();
               } else {
                  bfgLog.e(TAG, bfgTextUtils.isEmpty(e.getMessage())
                           ? "An Unexpected error occurred while authenticating user" : e.getMessage());
               }
            }
         }
      });

      addOnTapListener(BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            if (MidaLor.isAuthenticated()) {
               bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
               invalidStateExitToWelcome();
               return;
            }
            // The social buttons are disabled before the flow starts, so a second tap cannot start
            // a parallel login. onStartUserLogin sets the static flag that onResume reads.
            disableLoginOptions();
            onStartUserLogin();
            // The completion listener first re-enables the buttons and clears the flow flag, then
            // passes the result to onLoginWidgetCompletion.
            onThirdPartyWidgetClicked(view.getContext(), "Facebook", new RaveCompletionListener() {
               @Override
               public void onComplete(RaveException exception) {
                  enableLoginOptions();
                  sLoginFlowInitiated = false;
                  onLoginWidgetCompletion("Facebook", exception);
               }
            });
         }
      });

      // Mirrors the Facebook handler with the "Google" plugin key.
      addOnTapListener(BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            if (MidaLor.isAuthenticated()) {
               bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
               invalidStateExitToWelcome();
               return;
            }
            disableLoginOptions();
            onStartUserLogin();
            onThirdPartyWidgetClicked(view.getContext(), "Google", new RaveCompletionListener() {
               @Override
               public void onComplete(RaveException exception) {
                  enableLoginOptions();
                  sLoginFlowInitiated = false;
                  onLoginWidgetCompletion("Google", exception);
               }
            });
         }
      });
   }

   /**
    * Caches a null token on the "BigFish" plugin, marks the scene busy and disables the social
    * buttons, then calls loginWith. The outcome arrives through onLoginWidgetCompletion. An
    * exception thrown by the call itself either exits to welcome or is only logged.
    */
   protected void loginWithBigFish() {
      ((BFIDConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).cacheToken(null);
      setSceneIsBusy(true);
      disableLoginOptions();
      try {
         // The same "BigFish" key is used here, in onPause and in onResume, so the login started
         // here reaches the Authenticator set in onResume.
         MidaLor.authenticationManager.loginWith("BigFish", new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
               onLoginWidgetCompletion("BigFish", exception);
            }
         });
      } catch (RaveAlreadyAuthenticatedException e) {
         bfgLog.e(TAG, "Exception in loginWith", e);
         invalidStateExitToWelcome();
      } catch (Exception e) {
         if (isRaveAlreadyAuthenticatedCause(e)) {
            bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
            invalidStateExitToWelcome();
         } else {
            bfgLog.e(TAG,
                     !bfgTextUtils.isEmpty(e.getMessage()) ? e.getMessage()
                              : "An Unexpected error occurred while authenticating user");
         }
      }
   }

   /**
    * Chooses between the Google-enabled and Google-disabled layouts and picks the matching
    * Facebook button id. If either layout is absent, neither button field is set, and the enable,
    * disable and touch helpers skip them through their null checks.
    */
   @Override
   public void onSceneViewCreated(final ViewGroup sceneView) {
      View googleEnabledLayout = findViewByXMLId("google-enabled");
      View googleDisabledLayout = findViewByXMLId("google-disabled");
      if (googleEnabledLayout != null && googleDisabledLayout != null) {
         if (hasEnabledGoogleLogin()) {
            googleEnabledLayout.setVisibility(View.VISIBLE);
            googleDisabledLayout.setVisibility(View.GONE);
            mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-enabled");
            mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");
         } else {
            googleEnabledLayout.setVisibility(View.GONE);
            googleDisabledLayout.setVisibility(View.VISIBLE);
            mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-disabled");
         }
      }

      signInButton = (Button) findViewByXMLId("sign-in-button");
      if (mEmailTextField == null) {
         RaveLog.e(TAG, "No email field with XML ID login-email found");
      } else {
         // Prepopulate email if available.
         if (!bfgTextUtils.isEmpty(sEmail)) {
            mEmailTextField.setText(sEmail);
            // set the cursor at the end of the text.
            mEmailTextField.setSelection(sEmail.length());
         } else {
            String lastUsedEmailAddress = BFIDConnectPlugin.getLastUsedEmailAddress();
            if (!bfgTextUtils.isEmpty(lastUsedEmailAddress)) {
               mEmailTextField.setText(lastUsedEmailAddress);
               mEmailTextField.setSelection(lastUsedEmailAddress.length());
            }
         }

         mEmailTextField.setInputType(524321);
         mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Tab or IME Next moves focus to the password field. Returning false leaves the
               // event unconsumed, so default handling still runs.
               if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT) {
                  mPasswordTextField.requestFocus();
               }
               return false;
            }
         });
         mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
         // The down-focus order from the email field matches the Tab and Next handling above.
         mEmailTextField.setNextFocusDownId(mPasswordTextField.getId());

      }

      if (mPasswordTextField == null) {
         RaveLog.e(TAG, "No password field with XML ID login-password-field found");
      } else {
         // sCachedPassword is saved in onPause, so a typed password comes back when the scene view
         // is built again.
         if (!bfgTextUtils.isEmpty(sCachedPassword)) {
            mPasswordTextField.setText(sCachedPassword);
            // set the cursor at the end of the text.
            mPasswordTextField.setSelection(sCachedPassword.length());
         }
         // The typeface is read before setInputType and set again afterwards, so the field keeps
         // its font whatever the input type change does to it.
         Typeface typeface = mPasswordTextField.getTypeface();
         mPasswordTextField.setInputType(524417);
         mPasswordTextField.setTypeface(typeface);
         mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

               // Enter or IME Done runs the sign-in button's click handler, and IME Previous moves
               // focus back to the email field. In both cases false is returned so default
               // handling continues.
               if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                  signInButton.performClick();
               } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                  mEmailTextField.requestFocus();
               }
               return false;
            }
         });

         mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      }

      View helpTextView = findViewByXMLId("help-text");
      if (helpTextView != null) {
         // INVISIBLE hides the help text but keeps its space in the layout, unlike GONE.
         helpTextView.setVisibility(View.INVISIBLE);
      }

      addAutomationSupport();
      addTouchSupport();
   }

   /**
    * Adds the alpha touch feedback only to buttons found in the chosen layout.
    */
   private void addTouchSupport() {
      if (signInButton != null) {
         signInButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
      }
      if (mFacebookLoginButton != null) {
         mFacebookLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
      }

      if (mGoogleLoginButton != null) {
         mGoogleLoginButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
      }
   }

   private void addAutomationSupport() {
   }

   /**
    * Results deferred here are saved with saveRaveInstanceState. onResume reads them back through
    * getPluginKeyNameInstance and getExceptionInstance and calls this method again.
    */
   private void onLoginWidgetCompletion(final String pluginKeyName, final RaveException exception) {
      // A login attempt with one of the providers has finished. If the application is not
      // resumed, postpone handling the result until (presumably) it is resumed, so we will
      // paint our UI over its contents.
      if (!bfgManagerInternal.activitiesStateResumed()) {
         sWelcomeSceneNavigationPending = true;
         saveRaveInstanceState(pluginKeyName, exception);
         return;
      }
      // Clearing the flag here means a replayed result is handled once, and a later onResume does
      // not replay it again.
      sWelcomeSceneNavigationPending = false;

      if (exception == null) {
         doPostLogin(pluginKeyName);
      } else {
         // The progress dialog is dismissed for every failure, before the failure type is checked.
         dismissRaveProgressDialog();
         if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
            // The offline dialog is shown through mHandler, so it appears on the thread that built
            // the scene.
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                  showOfflineDialog();
               }
            });
         } else if (exception instanceof RaveCanceledException) {
            // Cancellation only logs, and the scene stays as it is.
            bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
         } else if (exception instanceof RavePluginConfigurationException) {
            bfgLog.e(TAG, "RavePluginConfigurationException: " + exception.getMessage());
            showErrorAlertDialog(getLocalizedString("Unknown error occurred. Please contact developers."));
            // This return skips the clearPassword call below, so a configuration error keeps the
            // typed password.
            return;
         } else if (isRaveAlreadyAuthenticatedCause(exception)) {
            invalidStateExitToWelcome();
         } else if (exception.getErrorCode() == 442 || exception.getErrorCode() == 445)
         {
            // For error codes 442 or 445, dismissing the dialog by either button clears the busy
            // state and logs out the "BigFish" plugin. It then continues as a successful login
            // with the same plugin key.
            showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
               @Override
               public void onDismiss(boolean positive) {
                  setSceneIsBusy(false);
                  ((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
                  doPostLogin(pluginKeyName);
               }
            }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
         }
      }
      // Reached on success and on every failure branch except the configuration error.
      clearPassword();
   }

   @Override
   public void onStart() {
      super.onStart();
      // A started scene may show the success scene again, even if an earlier start already did.
      mPostLoginDone = false;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Removes the Authenticator that onResume installs. The current field contents are saved
      // into the statics for the next view build and for the Authenticator.
      BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
      if (connectPlugin != null) {
         connectPlugin.setAuthenticator(null);
      }
      if (mEmailTextField != null) {
         sEmail = mEmailTextField.getText().toString();
      }

      if (mPasswordTextField != null) {
         sCachedPassword = mPasswordTextField.getText().toString();
      }

   }

   /**
    * Installs the Authenticator that the "BigFish" login calls, then decides between revealing the
    * cancel button, replaying a deferred result, or dismissing the scene. When offline, the
    * Authenticator does nothing. When online, it checks the account for sEmail and signs in
    * through SusiAPI.
    */
   @Override
   public void onResume() {
      super.onResume();

      RaveLog.i(TAG, "onResume");
      BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager
               .getConnectPlugin("BigFish");
      if (connectPlugin != null) {
         connectPlugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
            @Override
            public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler resultHandler) {
               if (MidaLor.isNetworkAvailable()) {
                  MidaLor.usersManager.checkThirdPartyAccountExists(sEmail,
                           new RaveUsersManager.RaveAccountExistsListener() {
                              @Override
                              public void onComplete(boolean accountExists, boolean isBFAccount, RaveException exception) {
                                 enableLoginOptions();
                                 // A failed account check reports the server-unavailable text to
                                 // the plugin and shows the matching dialog.
                                 if (exception != null) {
                                    resultHandler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
                                    showServerUnavailableDialog();
                                    dismissRaveProgressDialog();
                                    return;
                                 }
                                 // The password is read from the field when the callback runs,
                                 // while the email comes from sEmail as it was stored when the
                                 // user tapped.
                                 String password = mPasswordTextField.getText().toString();
                                 if (accountExists && isBFAccount) {
                                    SusiAPI.getInstance().signIn(sEmail, password, new SignInListener() {
                                       @Override
                                       public void onResponse(SignInResponse signInResponse, SocketTimeoutException exception) {
                                          // A socket timeout shows the server-unavailable dialog,
                                          // and a null response is treated as having no
                                          // connection.
                                          if (exception != null) {
                                             dismissRaveProgressDialog();
                                             showServerUnavailableDialog();
                                             return;
                                          }
                                          if (signInResponse == null) {
                                             dismissRaveProgressDialog();
                                             showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                             return;
                                          }
                                          // On success, the token, email and user name go to the
                                          // plugin's result handler, which completes the login
                                          // started in loginWithBigFish.
                                          if (signInResponse.success) {
                                             resultHandler.onAuthenticated(signInResponse.usertoken,
                                                      signInResponse.useremail, signInResponse.username);
                                          } else {
                                             resultHandler.onFailed(signInResponse.getValidationText());
                                             // Collects the non-empty field messages. For example,
                                             // if both email_login and pass carry messages, the
                                             // alert shows two lines, and with only one of them it
                                             // shows one.
                                             List<String> errorList = new ArrayList<String>();
                                             if (signInResponse.email_login != null
                                                      && !signInResponse.email_login.msg.isEmpty()) {
                                                errorList.add(signInResponse.email_login.msg);
                                             }
                                             if (signInResponse.pass != null && !signInResponse.pass.msg.isEmpty()) {
                                                errorList.add(signInResponse.pass.msg);
                                             }
                                             dismissRaveProgressDialog();
                                             showErrorAlertDialog(errorList.toArray(new String[errorList.size()]));
                                          }
                                       }
                                    });
                                 } else {
                                    // Either no account exists or it is not a Big Fish account.
                                    // This flag is what makes the sign-up tap pass sEmail on to
                                    // the next scene.
                                    sHasSecondaryEmailError = true;
                                    if (mAccountValidityErrorDialog != null) {
                                       mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                                    }
                                    // email field, error state
                                    updateTextBoxState(0, 2);
                                    dismissRaveProgressDialog();
                                 }
                              }
                           });
               }
            }
         });
      }
      // The plugin key comes from state saved by a deferred onLoginWidgetCompletion.
      final String pluginKeyName = getPluginKeyNameInstance();
      // Case one: a social flow was started but no result is pending, so after four seconds the
      // cancel button is shown and the flag is cleared. Case two: a result is pending with a saved
      // key, so it is replayed after one second. Otherwise, an already authenticated user causes
      // dismissAll.
      if ((sLoginFlowInitiated) && (sWelcomeSceneNavigationPending == false)) {
         mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               updateCancelButtonVisibility(View.VISIBLE);
               sLoginFlowInitiated = false;
            }
         }, 4 * 1000); // four second delay
      } else if ((sWelcomeSceneNavigationPending) && (!bfgTextUtils.isEmpty(pluginKeyName))) {
         mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
            }
         }, 1 * 1000); // one second delay
      } else if (MidaLor.isAuthenticated()) {
         dismissAll();
      }
      // Runs on every resume, so buttons disabled by an unfinished tap become usable again.
      enableLoginOptions();
   }

   /**
    * Resets the error flags and, only on the first call since the flag was cleared, posts work
    * that shows the success scene for the plugin key. The posted work then refreshes sEmail from
    * the last used address and clears the password. The guard flag is set true even when nothing
    * is posted.
    */
   private void doPostLogin(final String pluginKeyName) {
      resetErrorFlags();
      if (!mPostLoginDone) {
         mHandler.post(new Runnable() {
            @Override
            public void run() {
               final ModalWindowScene loginSuccessScene = getLoginSuccessfulScene(pluginKeyName);
               // Setup the scene complete listener and then show the scene
               loginSuccessScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
               loginSuccessScene.show();
               sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
               clearPassword();
            }
         });
      }
      mPostLoginDone = true;
   }

   @Override
   public void onDestroy() {
      // The password is cleared before the superclass tears the scene down.
      clearPassword();
      super.onDestroy();
   }

   private void onStartUserLogin() {
      // onResume reads this static flag to decide whether to reveal the cancel button.
      sLoginFlowInitiated = true;
   }

   /**
    * Enabling restores focusability as well, so keyboard focus can reach the buttons again.
    * Buttons absent from the chosen layout are skipped.
    */
   private void enableLoginOptions() {
      if (mFacebookLoginButton != null) {
         mFacebookLoginButton.setEnabled(true);
         mFacebookLoginButton.setFocusable(true);
      }
      if (mGoogleLoginButton != null) {
         mGoogleLoginButton.setEnabled(true);
         mGoogleLoginButton.setFocusable(true);
      }
   }

   /**
    * Disabling also removes focusability, so keyboard focus cannot land on a disabled button. Each
    * null check covers a button missing from the chosen layout.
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
    * mPostLoginDone is cleared first, so the doPostLogin call below posts even if a success scene
    * was shown before. If a plugin is reported as authenticated, its success scene is shown;
    * otherwise every scene is dismissed.
    */
   private void invalidStateExitToWelcome() {
      mPostLoginDone = false;
      setSceneIsBusy(false);
      RavePluginType pluginType = bfgRave.sharedInstance().getCurrentAuthenticatedPluginType();
      if (pluginType.getRavePluginName() != null) {
         doPostLogin(pluginType.getRavePluginName());
      } else {
         dismissAll();
      }
   }
}
