/*
 * Shows a modal form that creates a new account from an email and password. In newsletter mode it
 * takes only an email and uses a generated temporary password. Tapping the continue button
 * validates the fields, asks the users manager whether the email is already taken, and then calls
 * connectBigFish. connectBigFish runs a compliance check (birth year for the US region, or
 * newsletter opt-in) and then starts MidaLor.connectTo or MidaLor.loginWith. That login calls the
 * Authenticator registered in onResume, which signs up through SusiAPI, signs in, and passes the
 * resulting token to the plugin's handler. Static fields carry the password and the
 * pending-redirect flags across scene instances, so work deferred while activities are not resumed
 * is replayed by onResume after a delay.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.content.ContextCompat;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene.DismissHandler;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUsersManager.RaveAccountExistsListener;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.HtmlTextView.Callback;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Derived from ModalWindowScene, this screen displays a box
 * where the player can enter their email and password
 * to create a new account. If the player taps the "create account" button
 * and the email they entered matches an existing account,
 * the requested new account will not be created.
 * This class registers an implementation of the {@link BFIDConnectPlugin.Authenticator}
 * interface with the BigFish connect plugin while the scene is resumed.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {

	private final static String TAG = RaveSignUpEmailScene.class.getSimpleName();
	
	private String mEmail;
	/**
	 * Static so it outlives this instance: saved from the password field in onPause, restored in
	 * onSceneViewCreated, and cleared by the constructor and doPostLogin. In newsletter mode it
	 * holds the generated temporary password, so retries reuse the same value.
	 */
	private static String sPassword;
	/**
	 * Set when the welcome or failure scene could not be shown because activities were not
	 * resumed. onResume checks it to replay the redirect, and it is cleared once a landing scene
	 * is actually shown.
	 */
	private static boolean sSignUpLandingSceneRedirectPending;
	/**
	 * Set when connectBigFish is deferred because activities are not resumed, and cleared as soon
	 * as the authenticator starts a sign-up request. While set, onResume calls connectBigFish
	 * again.
	 */
	private static boolean sSignUpFlowPendingInitialization;
	
	/**
	 * Chooses between MidaLor.connectTo (true) and MidaLor.loginWith (false) in connectBigFish.
	 */
	private boolean mUseMergeConnectMethod = false;
	/**
	 * Selects the newsletter layout files and switches password handling to the generated value in
	 * sPassword instead of a password field.
	 */
	private boolean mIsNewsletterScene = false;
	
	private TextView mBirthdayLabel;
	private View mNewsletterOn;
	private View mNewsletterOff;
	private View mNewsletterSignUpScene;
	
	/**
	 * onSceneViewCreated sets at most one of these two flags. Newsletter opt-in takes precedence
	 * over the US-region COPPA check, and with neither set, verifyCompliancePassed passes without
	 * reading mSignUpData.
	 */
	private boolean mCheckCOPPA;
	private boolean mCheckNewsletter;
	
	private boolean mAcceptedNewsletter;
	/**
	 * Starts true and is overwritten by verifyCompliancePassed. The delayed runnable in onResume
	 * reads it to decide whether to show the failure scene.
	 */
	private boolean mComplianceCheckPassed = true;
	
    /**
     * Captured once at construction. mSelectedYear starts equal to it, so a user who never opens
     * the year picker has an age difference of 0.
     */
    private int mCurrentYear;
    private int mSelectedYear;

    /**
     * Created lazily by the newsletter toggle, the year picker or connectBigFish, whichever runs
     * first. The later ones only update fields on the existing object.
     */
    private BigFishSignUpData mSignUpData;
    
	private static final String CREATE_BF_ACCOUNT_XML_RESOURCE_NAME = "SignUpEmailScene.xml";
	private static final String CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME = "SignUpEmailScene.css";
	private static final String NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME = "NewsletterScene.xml";
	private static final String NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME = "NewsletterScene.css";

	private static final String NEWSLETTER_ON_ID = "newsletter-checkbox-on";
	private static final String NEWSLETTER_OFF_ID = "newsletter-checkbox-off";
	
	/**
	 * Static so the newsletter section's visibility survives scene recreation. Each constructor
	 * resets it to VISIBLE, and showSignUpFailureScene changes it.
	 */
	private static int sNewsletterSignUpVisibility;

	/**
	 * Create a RaveSignUpEmailScene.
	 * @throws RaveAlreadyAuthenticatedException 
	 */
	public RaveSignUpEmailScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
		super(activity);
		// Drops any password kept from an earlier instance, so a fresh scene does not prefill it.
		sPassword = null;
		mEmail = email;
		// The guard runs after super and after mEmail is stored. An authenticated user makes
		// construction fail with RaveAlreadyAuthenticatedException.
		if (MidaLor.isAuthenticated()) {
			//This scene is not valid once the user has authenticated.
			throw new RaveAlreadyAuthenticatedException();
		}
		// Tap handlers are bound here, before any view callback, and the year-picker handler is
		// added only for the US region.
		addOnTapListeners();
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        mSelectedYear = mCurrentYear;
        mAcceptedNewsletter = false;
		setNewsletterSignUpVisibility(View.VISIBLE);
	}
	
	public RaveSignUpEmailScene(Activity activity, String email, boolean isNewsletterScene) throws RaveAlreadyAuthenticatedException{
		// Delegates first, so the constructor body above runs with mIsNewsletterScene still false.
		// The flag is then set for everything that reads it afterwards.
		this(activity, email);
		this.mIsNewsletterScene = isNewsletterScene;
	}

	private static void setNewsletterSignUpVisibility(int state) {
		RaveSignUpEmailScene.sNewsletterSignUpVisibility = state;
	}
	
	@Override
	protected String getXmlResourceFileName() {
		// The newsletter scene and the regular sign-up scene load different layout and stylesheet
		// resources. The two getters must stay in step.
		if(mIsNewsletterScene){
			return NEWSLETTER_SIGN_UP_XML_RESOURCE_NAME;
		}else{
			return CREATE_BF_ACCOUNT_XML_RESOURCE_NAME;
		}
	}

	@Override
	protected String getCSSResourceFileName() {
		if(mIsNewsletterScene){
			return NEWSLETTER_SIGN_UP_CSS_RESOURCE_NAME;
		}else{
			return CREATE_BF_ACCOUNT_CSS_RESOURCE_NAME;
		}
	}

	@Override
	public void onSceneViewCreated(ViewGroup totalView) {
        // Three alternative sections of the layout. The locale checks below make at most one of
        // the compliance sections visible in place of the normal one.
        View normaRegView = findViewByXMLId("normal-appearance");
        View coppaRegView = findViewByXMLId("coppa-appearance");
        View caslRegView = findViewByXMLId("newsletter-appearance");
        
        // Find Views
		mNewsletterSignUpScene = findViewByXMLId("sign-up-newsletter-scene");
		
		// Check Visibility
		updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);
		
		if (mPasswordTextField != null) 
		{
			// Restores the password saved in onPause. setSelection puts the cursor after the last
			// character so typing continues at the end.
			if (!bfgTextUtils.isEmpty(sPassword)) {
				mPasswordTextField.setText(sPassword);
				mPasswordTextField.setSelection(sPassword.length());
			}
			
			// The password variation masks the input, and NO_SUGGESTIONS keeps the keyboard from
			// offering completions for it.
			mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT |
      					  				    InputType.TYPE_TEXT_VARIATION_PASSWORD |
		                                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mPasswordTextField.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "resources/default/Fonts/Montserrat-Medium.ttf"));
		}

		if (mEmailTextField != null) 
		{
			if (!bfgTextUtils.isEmpty(mEmail)) {
				mEmailTextField.setText(mEmail);
				mEmailTextField.setSelection(mEmail.length());
			}

    		mEmailTextField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                                         InputType.TYPE_CLASS_TEXT |
    								 	 InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		 	// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the layout with a
		 	// full-screen extracted editor in landscape.
		 	mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); 

			if (mPasswordTextField != null) {
		 		//On emailTextField, when press ENTER, move to passwordTextField automatically
		 		mEmailTextField.setNextFocusDownId(mPasswordTextField.getId());
			}
		 	mEmailTextField.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
		    	public boolean onEditorAction(TextView theTextView, int actionId, KeyEvent event) {
             		// TAB or the IME "next" action moves focus to the password field. ENTER or
             		// "done" runs the locale-specific action instead. Returning false leaves the
             		// event unconsumed.
             		if ( (mPasswordTextField != null) && 
						 (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) ||
	                	  (actionId == EditorInfo.IME_ACTION_NEXT)) ) {
							mPasswordTextField.requestFocus();
	                }
					else if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                	         (actionId == EditorInfo.IME_ACTION_DONE)) {

						setUpLocaleBasedKeyboardActions(mEmailTextField.getWindowToken());
					}

					return false;
		    	}
			 });
		}
		
		else {
			RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-email-field");
		}

		if (mPasswordTextField != null)
		{	
			mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		 	mPasswordTextField.setOnEditorActionListener(new OnEditorActionListener() {

				@Override
		    	public boolean onEditorAction(TextView theTextView, int actionId, KeyEvent event) {
					// ENTER or "done" on the password field runs the same locale-specific action.
					// The "previous" action moves focus back to the email field.
					if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
         		        (actionId == EditorInfo.IME_ACTION_DONE)) 
					{
						setUpLocaleBasedKeyboardActions(mPasswordTextField.getWindowToken());
					}
					else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
						mEmailTextField.requestFocus();
					}
					return false;
			    }
			 });
		 }	
		else if(!mIsNewsletterScene) {
			RaveLog.e(TAG, "SignUpEmailScene XML missing element with id signup-password-field");
		}

		// Recomputed on every view creation, because the locale or opt-in requirement may differ
		// from the last time.
		mCheckNewsletter = false;
		mCheckCOPPA = false;
		RaveLocale raveLocale = MidaLor.getLocale();
		
		if (BigFishScenePackUtils.requiresNewsletterOptIn()) {
			mCheckNewsletter = true;

    		caslRegView.setVisibility(View.VISIBLE);
    		normaRegView.setVisibility(View.INVISIBLE);
    		
    		mNewsletterOn = findViewByXMLId(NEWSLETTER_ON_ID);
    		// The on and off checkbox images are kept mutually exclusive. The toggle tap handler
    		// flips both together.
    		mNewsletterOn.setVisibility( mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE );

    		mNewsletterOff = findViewByXMLId(NEWSLETTER_OFF_ID);
    		mNewsletterOff.setVisibility( mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE );

		} else if ("us".equalsIgnoreCase(raveLocale.getRegion())) {
			mCheckCOPPA = true;
			
			coppaRegView.setVisibility(View.VISIBLE);
	        normaRegView.setVisibility(View.INVISIBLE);
	        
			mBirthdayLabel = (TextView) findViewByXMLId("year-of-birth-label");
			// Shows the selected year, which is the current year until the picker changes it.
			mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));
		}

		addAutomationSupport();
		// Must run after the section visibilities are set, because it picks which buttons to
		// decorate by checking which section is visible.
		configureTouchListeners();
    }
	
	/**
	 * Picks the sign-up and sign-in buttons by checking sections in a fixed order: normal, COPPA,
	 * newsletter scene, then CASL. The first match wins. The chosen buttons, plus the unchecked
	 * newsletter box and the birthday label if present, get touch feedback that changes alpha.
	 */
	private void configureTouchListeners()
    {
		Button signUpButton = null;
		TextView signInButton = null;
		View normaRegView = findViewByXMLId("normal-appearance");
        View coppaRegView = findViewByXMLId("coppa-appearance");
        View caslRegView = findViewByXMLId("newsletter-appearance");
        
        if (normaRegView.getVisibility() == View.VISIBLE)
        {
        	signUpButton = (Button) findViewByXMLId("signup-button");
        	signInButton = (TextView) findViewByXMLId("signin-button");
        }
        else if (coppaRegView.getVisibility() == View.VISIBLE)
        {
        	signUpButton = (Button) findViewByXMLId("signup-button-coppa");
        	signInButton = (TextView) findViewByXMLId("signin-button-coppa");
        }
        else if (mIsNewsletterScene)
        {
        	signUpButton = (Button) findViewByXMLId("signup-button");
        	signInButton = (TextView) findViewByXMLId("signin-button");
        }
        else if (caslRegView.getVisibility() == View.VISIBLE)
        {
        	signUpButton = (Button) findViewByXMLId("signup-button-casl");
        	signInButton = (TextView) findViewByXMLId("signin-button-casl");
        }
        
        if (signUpButton != null) {
        	signUpButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        if (signInButton != null) {
        	signInButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        
		View unSelectedNewsletterButton = findViewByXMLId(NEWSLETTER_OFF_ID);
		if (unSelectedNewsletterButton != null) {
    		unSelectedNewsletterButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}

		View birthdayLabel = findViewByXMLId("signup-birthday-label");
		if(birthdayLabel != null){
			birthdayLabel.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}
    }
	
	/**
	 * Turns the text in the view with the given XML id into clickable HTML; a missing view is
	 * skipped. The callback compares only the path of a clicked link, case-insensitively, against
	 * the paths of two fixed links, so the host is ignored. A match opens the in-app privacy or
	 * terms screen and returns true. Any other link, or a null url, returns false.
	 */
	private void interceptTosPrivacy(String objectId, CharSequence linkedText){
		TextView tosPrivacyView = (TextView) findViewByXMLId(objectId);
		
		if(tosPrivacyView != null){
			
			HtmlTextView.prepareTextView(tosPrivacyView, new Callback() {
				@Override
				public boolean onClick(View view, String url) {
					boolean intercepted = false;
					
					if(url != null){
						Uri uri = Uri.parse(url);
						String path = uri.getPath();
						
						if(path.equalsIgnoreCase(Uri.parse("https://www.studio.example/company/privacy.html").getPath())){
							bfgManager.sharedInstance().showPrivacy();
							intercepted = true;
						}
						else if(path.equalsIgnoreCase(Uri.parse("https://www.studio.example/company/terms.html").getPath())){
							bfgManager.sharedInstance().showTerms();
							intercepted = true;
						}
					}
					
					return intercepted;
				}
			}, linkedText);
		}
		
	}

	/**
	 * Rebinds the terms and privacy links in all three statement variants, restores the newsletter
	 * section visibility, registers the sign-up authenticator and replays any flow deferred while
	 * activities were paused.
	 */
	@Override
	public void onResume() {
		super.onResume();

		CharSequence tosPrivacy = getLocalizedString("BFTermsAndPrivacy");
		interceptTosPrivacy("privacy-statement-normal", tosPrivacy);
		interceptTosPrivacy("privacy-statement-coppa", tosPrivacy);
		interceptTosPrivacy("privacy-statement-casl", tosPrivacy);
		updateNewsletterSignUpVisibility(sNewsletterSignUpVisibility);
		
		// The authenticator reads this scene's fields, so it is registered only while the scene is
		// resumed. onPause removes it again.
		BFIDConnectPlugin bigFishPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");

		if (bigFishPlugin != null) {
			bigFishPlugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
				@Override
				public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
					// The email is read when authentication starts, not when the button was
					// tapped, so edits in between are used.
					final String email = mEmailTextField.getText().toString();
					final String password;

					// In newsletter mode the password is the first 8 characters of a random UUID
					// string, which are hex digits. It is stored in sPassword so later attempts
					// reuse it.
					if (mIsNewsletterScene && bfgTextUtils.isEmpty(sPassword)) {
						sPassword = UUID.randomUUID().toString().substring(0, 8);
					}
					if(mPasswordTextField != null && !mIsNewsletterScene){
						password = mPasswordTextField.getText().toString();
					}else{
						password = sPassword;
					}
					
					RaveLog.i(TAG, "Authenticating BFID User");
					
					SignUpListener signUpListener = new SignUpListener() {

						@Override
						public void onResponse(SignUpResponse signUpResponse, SocketTimeoutException e) {
							// A timeout or a missing response is reported to the plugin as a
							// failure with the localized server-unavailable text.
							if (e != null || signUpResponse == null) {
								// SignUp Failed
								dismissRaveProgressDialog();
								handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
								showServerUnavailableDialog();
								return;
							}

							else if (signUpResponse.success) {

								// A successful sign-up is followed by a sign-in with the same
								// credentials, because only the sign-in response carries the user
								// token passed to onAuthenticated.
								SusiAPI.getInstance().signIn(email, password, new SignInListener() {

									@Override
									public void onResponse(SignInResponse signInResponse, SocketTimeoutException e) {
										if (signInResponse == null) {
											// SignIn Failed
											dismissRaveProgressDialog();
											handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
											showServerUnavailableDialog();
										}
										else if (signInResponse.success) {
											// SignUp Successful
											handler.onAuthenticated(signInResponse.usertoken, signInResponse.useremail, signInResponse.username);
										} else {
											// SignIn Failed
											dismissRaveProgressDialog();
											handler.onFailed(signInResponse.getValidationText());
										}
									}
								});
							}

							else if (signUpResponse.errors != null && signUpResponse.errors.message != null) {

								// SignUp Failed
								dismissRaveProgressDialog();
								handler.onFailed(signUpResponse.errors.message);

								DismissHandler handler = null;

								// Only for error code "3" does dismissing the alert clear the busy
								// state and open the sign-in scene. For any other code a null
								// handler is passed.
								if ("3".equalsIgnoreCase(signUpResponse.errors.code)) {
									handler = new DismissHandler() {

										@Override
										public void onDismiss(boolean backPressed) {
											setSceneIsBusy(false);
											handleSignIn();
										}
									};
								}

								showErrorAlertDialog(handler, signUpResponse.errors.message);
							}
							
							else{
								// SignUp Failed
								dismissRaveProgressDialog();
								showErrorAlertDialog("Unknown error occured. Please contact developers.");
							}
						}

					};
					
	            	if(MidaLor.isNetworkAvailable()){
	            		dismissRaveProgressDialog();
						showRaveProgressDialog("Signing up...", null);

						// Cleared once the request actually goes out, so a later onResume does not
						// start connectBigFish again.
						sSignUpFlowPendingInitialization = false;
						// The user's newsletter choice is sent only when opt-in is required. In
						// every other case true is sent.
						if (mCheckNewsletter) {
							SusiAPI.getInstance().signUp(email, password, mAcceptedNewsletter, signUpListener);
						} else {
							SusiAPI.getInstance().signUp(email, password, true, signUpListener);
						}
					}
				}
			});
		}
		
		// Deferred work runs 1000 ms after resuming. A pending connect takes priority, then a
		// failed compliance check shows the failure scene, and otherwise the welcome scene is
		// shown if the user is authenticated. With nothing pending, an already authenticated user
		// closes all scenes.
		if(sSignUpFlowPendingInitialization || sSignUpLandingSceneRedirectPending){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(sSignUpFlowPendingInitialization){
						connectBigFish();
						
					}else if (!mComplianceCheckPassed) {
						showSignUpFailureScene();
						
					}else{
						if(bfgRave.sharedInstance().isCurrentAuthenticated()) {
							showWelcomeScene();
						}
					}
				}
			}, 1000);
		}else if(MidaLor.isAuthenticated()){
			dismissAll();
		}

		if (mPasswordTextField != null) {
			mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_placeholder_text));
		}
	}

	/**
	 * Unregisters the authenticator so the plugin cannot call back into a paused scene. It then
	 * saves the field contents so a recreated view can refill them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		BFIDConnectPlugin bigFishPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		
		if (bigFishPlugin != null) {
			bigFishPlugin.setAuthenticator(null);
		}

		// In newsletter mode sPassword holds the generated password and must not be overwritten by
		// field text.
		if(mPasswordTextField != null && !mIsNewsletterScene){
			sPassword = mPasswordTextField.getText().toString();
		}
		if(mEmailTextField != null){
			mEmail = mEmailTextField.getText().toString();
		}
	}


	/**
	 * Binds handlers to tap ids named in the layout XML: continue sign-up, switch to sign-in,
	 * toggle newsletter, and select birth year for the US region only.
	 */
	private void addOnTapListeners() {
        addOnTapListener("continueSignUp", new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(MidaLor.isAuthenticated()){
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Invalid attempt to create an Account while user is already logged in.");
					showWelcomeScene();
					return;
				}
				
            	showRaveProgressDialog("Signing up...", null);
            	mEmailTextField.clearFocus();
            	
            	if (mPasswordTextField != null) 
            		mPasswordTextField.clearFocus();
            	
            	if(MidaLor.isNetworkAvailable()){
            		RaveLog.i(TAG, "Logging in with email");
            		String password;
            		
            		// The regular scene cannot continue without a password field, so the progress
            		// dialog is dismissed and nothing is sent.
            		if(!mIsNewsletterScene && mPasswordTextField == null){
            			// Failed to show the proper editor field
            			dismissRaveProgressDialog();
            			RaveLog.e(TAG, "No password field with XML ID password-field found");
            		}else{
            			
                		if(mIsNewsletterScene){
        					if (bfgTextUtils.isEmpty(sPassword)) {
        						sPassword = UUID.randomUUID().toString().substring(0, 8);
        					}
        					password = sPassword;
        				}else{
                			password = mPasswordTextField.getText().toString();
                		}
                		
                		// Regular passwords must be 5 to 12 characters inclusive: 4 is rejected
                		// and 12 accepted. Execution continues to the email check so both errors
                		// can show, but the account lookup below is skipped while the password
                		// error flag is set.
                		if(!mIsNewsletterScene && (password.length() < 5 || password.length() > 12)){
            				dismissRaveProgressDialog();
                			updateTextBoxState(1, 2);
                			mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
                			sHasPrimaryPasswordError = true;
                		}
                		
                		mEmail = mEmailTextField.getText().toString();
                		// An empty or malformed email marks the email field with an error and
                		// stops here.
                		if (bfgTextUtils.isEmpty(mEmail) || !BFIDConnectPlugin.isValidEmail(mEmail)) {
                			dismissRaveProgressDialog();
                			updateTextBoxState(0, 2);
                			mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                			sHasPrimaryEmailError = true;
                		}else if(MidaLor.isNetworkAvailable()){
                			if(!sHasPrimaryPasswordError){
                				// Lookup failure shows the server-unavailable dialog. An existing
                				// account marks the email field with the account error. Otherwise
                				// the email is remembered in preferences and the connect flow
                				// starts.
                				MidaLor.usersManager.checkThirdPartyAccountExists(mEmail, new RaveAccountExistsListener() {
                					public void onComplete(boolean accountExists, boolean status, RaveException e) {
                						if(e != null){
                							dismissRaveProgressDialog();
                							showServerUnavailableDialog();
                						}else{
                							if(accountExists){
                								dismissRaveProgressDialog();
                								updateTextBoxState(0, 2);
                								mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                								sHasSecondaryEmailError = true;
                							}else{
                								setLastUsedEmailAddress(mEmail);
                								connectBigFish();
                							}
                						}
                					}
                				});
                			}
                		}else{
                			dismissRaveProgressDialog();
                			showServerUnavailableDialog();
                		}
            		}
            	}else{
            		// Offline
    				dismissRaveProgressDialog();
        			showOfflineDialog();
            	}
			}
        });

		addOnTapListener("handleSignIn", new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				handleSignIn();
			}
        });

        addOnTapListener("toggleNewsletter", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the choice, swaps the checkbox images and mirrors the value into
                // mSignUpData, creating it on first use.
                mAcceptedNewsletter = !mAcceptedNewsletter;
                mNewsletterOn.setVisibility( mAcceptedNewsletter ? View.VISIBLE : View.INVISIBLE );
                mNewsletterOff.setVisibility( mAcceptedNewsletter ? View.INVISIBLE : View.VISIBLE );
                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }

                mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
            }
        });
		
        // The region is checked once at construction. A scene built outside the US has no
        // birth-year tap handler even if the locale changes later.
        if (MidaLor.getLocale().getRegion().equalsIgnoreCase("us")) {
        	addOnTapListener("selectBirthYear", new OnClickListener() {
                
    			@Override
    			public void onClick(View v) {
        			launchYearPickerDialog();
    			}
            });
        }
	}
	
	/**
	 * Opens the login scene prefilled with the current email and reuses the default completion
	 * listener. An already-authenticated state goes to the welcome scene instead, whether it is
	 * thrown directly or found as the cause of another exception. Other failures are only logged.
	 */
	private void handleSignIn(){
		if(MidaLor.isAuthenticated()){
			bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to login scene.");
			showWelcomeScene();
			return;
		}

		resetErrorFlags();
		try {
			RaveLoginScene raveSignInScene  = new RaveLoginScene(getActivity(), mEmail);
			raveSignInScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
			raveSignInScene.show();

		} catch (RaveAlreadyAuthenticatedException e) {
			bfgLog.w(TAG, "User is already Authenticated. Access denied to Login scene");
			showWelcomeScene();

		} catch (Exception e) {
			if(isRaveAlreadyAuthenticatedCause(e)){
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Login scene.");
				showWelcomeScene();
			}else{
				bfgLog.e(TAG, !bfgTextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "An Unexpected error occurred while authenticating user");
			}
		}
	}
	
	/**
	 * Must be set before connectBigFish runs, since that is where the flag is read.
	 */
	public void useMergeConnectMethod(boolean mergeConnectMethod) {
		mUseMergeConnectMethod = mergeConnectMethod;
	}

	/**
	 * Starts the login through the connect plugin, which calls the authenticator registered in
	 * onResume. If activities are not resumed it only sets the pending flag for onResume to
	 * replay. It fails over to the failure scene when the compliance check does not pass.
	 */
	private void connectBigFish(){
		if(bfgRave.sharedInstance().isCurrentAuthenticated()){
			bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: User is already authenticated. Ignoring connect/login and proceeding to the Welcome scene.");
			showWelcomeScene();
			return;
		}
		
		if(bfgManagerInternal.activitiesStateResumed() == false){
			sSignUpFlowPendingInitialization = true;
			return;
		}
		
        // Fallback creation when the user never touched the toggle or picker. For COPPA the birth
        // year defaults to the current year, and otherwise the current newsletter choice is
        // recorded.
        if ((mCheckNewsletter || mCheckCOPPA) && mSignUpData == null) {
            mSignUpData = new BigFishSignUpData();
            
            if(mCheckCOPPA){
            	mSignUpData.birthYear = "" + mCurrentYear;
            }else{
            	mSignUpData.acceptedNewsletter = mAcceptedNewsletter;
            }
        }
        
        if (!verifyCompliancePassed()) {
            showSignUpFailureScene();
            return;
        }

        BFIDConnectPlugin bigFishPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		// Caches a null token on the plugin before connecting.
		bigFishPlugin.cacheToken(null);
		
		// Both connect paths go to doPostLogin on success. On error they only log and dismiss the
		// progress dialog, leaving the form open for another try.
		if (mUseMergeConnectMethod) {
			MidaLor.connectTo("BigFish", new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException error) {
					if (error == null) {
						doPostLogin();
					} else {
						RaveLog.e(TAG, error.getMessage(), error);
						dismissRaveProgressDialog();
					}
				}
			});
		} else {
			try {
				MidaLor.loginWith("BigFish", new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException error) {
						if (error == null) {
							doPostLogin();
						} else {
							RaveLog.e(TAG, error.getMessage(), error);
							dismissRaveProgressDialog();
						}
					}
				});
			}
			
			catch (RaveAlreadyAuthenticatedException e) {
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: User is already authenticated. Proceeding to the Welcome scene.");
				showWelcomeScene();
			}
			
			catch(Exception e){
				if(isRaveAlreadyAuthenticatedCause(e)){
					bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: User is already authenticated. Proceeding to the Welcome scene.");
					showWelcomeScene();
				}else{
					bfgLog.e(TAG, !bfgTextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "An Unexpected error occurred while authenticating user");
				}
			}
		}
	}

	/**
	 * Writes the email to default shared preferences under "LastUsedEmail". apply commits in the
	 * background without blocking the UI thread.
	 */
	private void setLastUsedEmailAddress(String emailAddress) {
		SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		prefEditor.putString("LastUsedEmail", emailAddress);
		prefEditor.apply();
	}

	/**
	 * In newsletter mode the user never saw the generated password, so a password reset is
	 * requested for the email before landing. The stored password is cleared in both modes.
	 */
	private void doPostLogin() {
		resetErrorFlags();
		if(mIsNewsletterScene){
			resetAndSendTempPassword();
		}else{
			showWelcomeScene();
		}
		sPassword = null;
	}
	
	public void setEmail(String email){
		mEmail = email;
	}

	/**
	 * Any reply without a timeout exception leads to the welcome scene. A timeout shows the
	 * server-unavailable dialog instead.
	 */
	private void resetAndSendTempPassword() {

		SusiAPI.getInstance().forgotPassword(mEmail, new ForgotPasswordListener() {

			@Override
			public void onResponse(ForgotPasswordResponse response, SocketTimeoutException e) {
				if (e == null) {
					showWelcomeScene();
				} else {
					showServerUnavailableDialog();
				}
			}
		});
	}

    /**
     * Opens the picker at the current selection. On selection it updates the label and
     * mSignUpData. The COPPA check passes only when the current year minus the chosen year exceeds
     * 13, so a difference of 14 passes and exactly 13 fails.
     */
    private void launchYearPickerDialog() {
		resetErrorFlags();
		RaveYearPickerScene yearPickerScene = new RaveYearPickerScene(getActivity(), mSelectedYear);
        yearPickerScene.setYearSelectionListener(new BigFishYearSelectionListener() {
            @Override
            public void onYearSelected(int year) {
                mSelectedYear = year;
                mBirthdayLabel.setText(String.format(Locale.getDefault(), "%d", mSelectedYear));

                if (mSignUpData == null) {
                    mSignUpData = new BigFishSignUpData();
                }

                mSignUpData.birthYear = mSelectedYear + "";
                mSignUpData.passedCoppaCheck = (mCurrentYear - mSelectedYear > 13);
            }
        });
        yearPickerScene.show();
    }
    
    /**
     * Runs when the keyboard's enter or done action fires, using the same precedence as
     * onSceneViewCreated. With newsletter opt-in required it only hides the keyboard. In the US it
     * opens the birth-year picker. Elsewhere it clicks the "signup-button" view to start account
     * creation.
     */
    private void setUpLocaleBasedKeyboardActions(IBinder windowToken){
		Button signUpButton = (Button) findViewByXMLId("signup-button");
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		RaveLocale raveLocale = MidaLor.getLocale();
		if (BigFishScenePackUtils.requiresNewsletterOptIn()) {
			if (mgr != null) {
				mgr.hideSoftInputFromWindow(windowToken, 0);
			}
		} else if (raveLocale.getRegion().equalsIgnoreCase("us")) {
			// in the US, prompt for age
			launchYearPickerDialog();
		} else {
			// otherwise, move on to account creation
			signUpButton.performClick();
		}
    }
    
	/**
	 * Values other than VISIBLE, INVISIBLE or GONE are ignored. Accepted values are stored
	 * statically first and then applied if the section view exists.
	 */
	private void updateNewsletterSignUpVisibility(int visibility) {
		if (visibility == View.VISIBLE || visibility == View.GONE || visibility == View.INVISIBLE) {
			setNewsletterSignUpVisibility(visibility);

			if (mNewsletterSignUpScene != null) {
				mNewsletterSignUpScene.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * Fails when a COPPA check is required but not passed, or when a newsletter scene requires
	 * opt-in that was not accepted. The short-circuit keeps mSignUpData unread when neither check
	 * applies. The result is also stored for the delayed check in onResume.
	 */
	private boolean verifyCompliancePassed() {
		mComplianceCheckPassed = ((mCheckCOPPA && !mSignUpData.passedCoppaCheck) || (mIsNewsletterScene && mCheckNewsletter && !mSignUpData.acceptedNewsletter)) ? false : true;
		return mComplianceCheckPassed;
	}

	/**
	 * An authenticated user is sent to the welcome scene. If activities are not resumed, the
	 * redirect is deferred to onResume. Otherwise it shows the welcome scene in its failure form,
	 * and for the newsletter scene it hides the sign-up section until that scene completes and
	 * restores it.
	 */
	private void showSignUpFailureScene() {
		if(bfgRave.sharedInstance().isCurrentAuthenticated()){
			bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Unable to show Sign Up failure scene. User is already authenticated. Proceeding to welcome scene.");
			showWelcomeScene();
			
		}else if(!bfgManagerInternal.activitiesStateResumed()){
			sSignUpLandingSceneRedirectPending = true;
			setSceneIsBusy(false);
            return;

        }else{
			resetErrorFlags();
			dismissRaveProgressDialog();
			
			RaveWelcomeScene failureToSignUpScene = new RaveWelcomeScene(this.getActivity(), true);
			failureToSignUpScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
				@Override
				public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException error) {
					// Reset Scene hidden from previous try
					updateNewsletterSignUpVisibility(View.VISIBLE);
				}
			});
			if(mIsNewsletterScene){
				failureToSignUpScene.setIsNewsletterLandingScene(true);
				updateNewsletterSignUpVisibility(View.GONE);
			}
			failureToSignUpScene.show();
			sSignUpLandingSceneRedirectPending = false;
        }
	}

    /**
     * Deferred like the failure scene while activities are not resumed. The newsletter scene
     * finishes itself and turns off completion reporting for the landing scene. The regular scene
     * forwards its parent's completion listener so the caller is notified.
     */
    private void showWelcomeScene() {
		if(bfgManagerInternal.activitiesStateResumed() == false){
			sSignUpLandingSceneRedirectPending = true;
			setSceneIsBusy(false);
            return;
        }
        RaveWelcomeScene welcomeScene = new RaveWelcomeScene(this.getActivity());
        if(mIsNewsletterScene){
        	welcomeScene.setIsNewsletterLandingScene(true);
        	disableSceneCompletionReporting(welcomeScene);
        	finish();
        }else{
        	welcomeScene.setSceneCompleteListener(getParentCompletionListener());
        }
        welcomeScene.show();
        sSignUpLandingSceneRedirectPending = false;
    }

	private void addAutomationSupport() {
	}
	
}
