/*
 * Runs a modal password-reset flow: the user enters an email address, the scene checks that it is
 * well formed, confirms through the users manager that an account exists for it, and then asks
 * SusiAPI to send the reset email. The constructor refuses to build the scene for an authenticated
 * user and registers the tap handlers. onSceneViewCreated binds the views, and the handlers drive
 * the network calls. The shared flag mHasSentEmail picks which of the two panes is shown. It is
 * set only by a successful reset response and cleared by back or by the sign-in action.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.net.SocketTimeoutException;

public class RaveForgotPasswordScene extends ModalWindowScene {
    private final static String TAG = "RaveForgotPasswordScene";

    private final static String SCENE_NAME = "ForgotPasswordScene";
    private final static String CSS_RESOURCE_FILE_NAME = "ForgotPasswordScene.css";
    private final static String XML_RESOURCE_FILE_NAME = "ForgotPasswordScene.xml";

    private static final String ACTION_SEND_EMAIL = "send_email";

    // Stores the email address set
    private CharSequence mEmailAddress;
    /**
     * The entry form and the confirmation pane alternate: every place that sets their visibility
     * shows one and hides the other.
     */
    private View mForgotPasswordScene;
    private View mEmailSentScene;

    // User interface member objects
    private Button mSendEmailButton;

    private BigFishForgotPasswordListener mForgotPasswordListener;

    /**
     * Read in onSceneViewCreated, so a view created again after a successful send still opens on
     * the confirmation pane instead of the form.
     */
    private boolean mHasSentEmail =  false;

	/**
	 * Delegates with a null address, so the field starts empty.
	 */
	public RaveForgotPasswordScene(Activity parentActivity) throws RaveAlreadyAuthenticatedException {
        this(parentActivity, null);
    }
    
    public RaveForgotPasswordScene(Activity parentActivity, final String emailAddress) throws RaveAlreadyAuthenticatedException {
		super(parentActivity);
        // The check runs before the address is stored or any handler is registered, so an
        // authenticated user gets an exception rather than a working scene.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        mEmailAddress = emailAddress;
        // Handlers are registered here, before any view exists, rather than in onSceneViewCreated.
        addOnTapListeners();
    }

    @Override
    public void onSceneViewCreated(ViewGroup container) {
        mForgotPasswordScene = findViewByXMLId("forgot-password-scene");
        mForgotPasswordScene.setVisibility(mHasSentEmail ? View.GONE : View.VISIBLE);

        mEmailSentScene = findViewByXMLId("email-sent-scene");
        mEmailSentScene.setVisibility(mHasSentEmail ? View.VISIBLE: View.GONE);

        mSendEmailButton = (Button) findViewByXMLId("send-email-button");
        if (mSendEmailButton != null) {
            mSendEmailButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }

        if (mEmailTextField != null) {
            if (!bfgTextUtils.isEmpty(mEmailAddress)) {
                mEmailTextField.setText(mEmailAddress);
                mEmailTextField.setSelection(mEmailAddress.length());
            }

            mEmailTextField.requestFocus();
            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
                    // arg2 is null when the keyboard reports an action without a key event. Either
                    // Enter or Done routes through performClick, so both take the same path as
                    // tapping the send button. Returning false leaves the default editor handling
                    // in place.
                    final boolean keyCodeEnter = arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                    final boolean actionEnter = actionId == EditorInfo.IME_ACTION_DONE;
                    if ((keyCodeEnter || actionEnter) && (mSendEmailButton != null)) {
                        mSendEmailButton.performClick();
                    }
                    return false;
                }
            });
        } else {
            RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
        }

        // onResume prepares this same label again, this time with localized text through
        // interceptHyperlink.
        final TextView needHelpView = (TextView) findViewByXMLId("need-help-label");
        if (needHelpView != null) {
            HtmlTextView.prepareTextView(needHelpView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View widget, String href) {
                    // A null href returns false, so the click is not reported as handled.
                    if(href != null){
                        // Launch a URL in the native web browser.
                        bfgManager.sharedInstance().showWebBrowser(href);
                        return true;
                    }
                    return false;
                }
            });
        }

        addAutomationSupport();
    }

    private void addOnTapListeners() {
        addOnTapListener(ACTION_SEND_EMAIL, new Button.OnClickListener() {
            public void onClick(View view) {
                // The connection is checked before the progress dialog opens, so this early return
                // leaves no dialog showing.
                if (!MidaLor.isNetworkAvailable()) {
                    RaveLog.e(TAG, "Unable to reset password. Device has no internet connection.");
                    showNoConnectionDialog();
                    return;
                }

                // The dialog opens before validation; the invalid-address branch below closes it
                // itself, and verifyAndSendResetEmail closes it on its own paths.
                showRaveProgressDialog("Sending email...", null);
                // Each tap replaces the stored address with the current field contents. Later
                // calls to the sign-up scene and the listener see this value.
                mEmailAddress = mEmailTextField.getText().toString();

                if (BFIDConnectPlugin.isValidEmail(mEmailAddress)) {
                    verifyAndSendResetEmail();
                } else {
                    // An invalid address marks the primary-email error and shows the invalid-email
                    // message if the layout has one; no request is made.
                    sHasPrimaryEmailError = true;
                    updateTextBoxState(0, 2);
                    if (mInvalidEmailErrorDialog != null) {
                        mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                    }
                    dismissRaveProgressDialog();
                }
            }
        });

        addOnTapListener("handleSignUp", new Button.OnClickListener() {
            public void onClick(View view) {
                // Error state is cleared before leaving, so the text box does not carry an error
                // mark into the sign-up flow.
                updateTextBoxState(0, 0);
                resetErrorFlags();
                try {
                    // mEmailAddress is null here if the constructor got no address and send was
                    // never tapped. A null address is then passed on as is.
                    RaveSignUpEmailScene scene = new RaveSignUpEmailScene(getActivity(), mEmailAddress == null ? null : mEmailAddress.toString());
                    scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                    scene.show();
                } catch (RaveAlreadyAuthenticatedException e) {
                    bfgLog.w(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                    dismissAll();
                } catch (Exception e) {
                    bfgLog.e(TAG, e.getMessage());
                }
            }
        });

        addOnTapListener("handleSignIn", new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before finishing, so a later creation of this scene starts on the form.
                mHasSentEmail = false;
                if (mForgotPasswordListener != null) {
                    // mEmailAddress may be null here if send was never tapped; null is passed on.
                    mForgotPasswordListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, mEmailAddress == null ? null : mEmailAddress.toString());
                }
                finish();
            }
        });
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The label text is prepared again on each resume with the localized help string.
    	interceptHyperlink("need-help-label", getLocalizedString("BFNeedHelp"));
    }
    
    /**
     * Same link behaviour as the label setup in onSceneViewCreated, but the given text is also
     * passed to prepareTextView.
     */
    private void interceptHyperlink(String elementId, CharSequence text) {
    	TextView textView = (TextView)findViewByXMLId(elementId);
        if (textView != null) {
            HtmlTextView.prepareTextView(textView, new HtmlTextView.Callback() {
                @Override
                public boolean onClick(View widget, String href) {
                    if(href != null){
                        // Launch a URL in the native web browser.
                        bfgManager.sharedInstance().showWebBrowser(href);
                        return true;
                    }
                    return false;
                }
            }, text);
        }
    }

    /**
     * Two asynchronous steps run in sequence: the account-existence check, then the reset request,
     * which starts only inside the first callback.
     */
    private void verifyAndSendResetEmail() {
        if (MidaLor.isNetworkAvailable()) {
            MidaLor.usersManager.checkThirdPartyAccountExists(mEmailAddress.toString(), new RaveUsersManager.RaveAccountExistsListener() {
                @Override
                public void onComplete(boolean emailExists, boolean isPrimaryEmail, final RaveException raveException) {
                    // A lookup failure is reported as the server being unavailable, before the
                    // existence flag is looked at.
                    if (raveException != null) {
                        dismissRaveProgressDialog();
                        showServerUnavailableDialog();
                    } else if (!emailExists) {
                        dismissRaveProgressDialog();
                        sHasSecondaryEmailError = true;
                        updateTextBoxState(0, 2);
                        if (mAccountValidityErrorDialog != null) {
                            mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                        }
                    } else {
                        SusiAPI.getInstance().forgotPassword(mEmailAddress.toString(), new ForgotPasswordListener() {
                            @Override
                            public void onResponse(ForgotPasswordResponse result, SocketTimeoutException exception) {
                                // The dialog is closed before branching, so it is gone whichever
                                // outcome follows.
                                dismissRaveProgressDialog();
                                if (exception != null) {
                                    showServerUnavailableDialog();
                                } else if (result != null && result.success) {
                                    // The flag is set together with the pane swap, so a view
                                    // created later shows the same pane.
                                    mHasSentEmail = true;
                                    mEmailSentScene.setVisibility(View.VISIBLE);
                                    mForgotPasswordScene.setVisibility(View.GONE);
                                } else if (result == null){
                                    showMessageAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                } else {
                                    // A failed response shows "Error: " followed by the localized
                                    // message if one came back. With no forgotPassword body the
                                    // text is just "Error: " with an empty suffix.
                                    showErrorAlertDialog(getLocalizedString("Error") + ": " + (result.forgotPassword == null ? "" : getLocalizedString(result.forgotPassword.msg)));
                                }
                            }
                        });
                    }
                }
            });
        } else {
            showServerUnavailableDialog();
        }
    }

    /**
     * Only the sign-in action calls this listener; while it is null, that action just finishes the
     * scene.
     */
    public void setForgotPasswordListener(BigFishForgotPasswordListener listener){
    	mForgotPasswordListener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handling, so the next showing of this scene starts on the
        // entry form.
        mHasSentEmail = false;
    }

    private void addAutomationSupport() {
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }
}
