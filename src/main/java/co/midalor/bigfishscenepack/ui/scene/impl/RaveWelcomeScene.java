/*
 * Shows a modal welcome scene after sign-up: either a failure view with a tappable hyperlink, or a
 * success view with the user's label, profile picture and a Facebook connect prompt. The
 * constructor registers the tap actions by name, and the newsletter flag picks the layout and
 * style files and skips the user views, so it has to be set before those are read. Facebook
 * connect runs through MidaLor.connectTo. Two static flags carry its progress across instances and
 * activity pauses: doPostLogin defers the view refresh while activities are not resumed, and
 * onResume finishes that refresh later or arms a delayed cancel option.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

public class RaveWelcomeScene extends ModalWindowScene 
{
    private static final String TAG = RaveWelcomeScene.class.getSimpleName();
    
    private static final String SCENE_NAME = "Welcome";
    
    private static final String DEFAULT_WELCOME_XML_RESOURCE_NAME = "SignUpLandingScene.xml";
    private static final String DEFAULT_WELCOME_CSS_RESOURCE_NAME = "SignUpLandingScene.css";
    
    private static final String NEWSLETTER_WELCOME_XML_RESOURCE_NAME = "NewsletterCompletionScene.xml";
    private static final String NEWSLETTER_WELCOME_CSS_RESOURCE_NAME = "NewsletterCompletionScene.css";
    
    private static final String ACTION_CONNECT_TO_FACEBOOK = "connectToFacebook";
    
    private static final String ACTION_DONE = "done";
    
    private static final String ACTION_CLOSE = "handleClose";

    private static final String ACTION_NOT_NOW = "handleNotNow";
    
    /**
     * Chooses between the failure and success views in onSceneViewCreated, and changes how
     * onBackPressed closes the scene.
     */
    private boolean mSignUpFailed = false;
    
    private TextView mUserIdLabel;
    
    private View mConnectToFacebookOptions;
    
    private View mSignUpDone;
    
    private ImageView mProfilePicHolder;
    
    private RaveUser mCurrentUser = null;
    
    private boolean mIsNewsletterLandingScene = false;
    
    /**
     * Static, so it is shared by every instance. It is set when a connect attempt starts and
     * cleared by the connect callback or by the onResume timer.
     */
    private static boolean sFacebookConnectInitiated = false;
    
    /**
     * Set by doPostLogin when activities are not resumed, so that a later onResume can run
     * doPostLogin again.
     */
    private static boolean sFacebookConnectCallbackPending = false;
    
    /**
     * Listeners are registered here, before any view exists; they are looked up by action name
     * when the scene's layout is tapped.
     */
    public RaveWelcomeScene(Activity currentActivity, boolean signUpFailed)
    {
        super(currentActivity);
        
        mSignUpFailed = signUpFailed;
        
        addOnTapListeners();
    }
    
    public RaveWelcomeScene(Activity currentActivity) 
    {
        this(currentActivity, false);
    }
    
    private void addOnTapListeners()
    {
        addOnTapListener(ACTION_CONNECT_TO_FACEBOOK, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {   
                // Without a network the connect flow is never started and the initiated flag stays
                // false, so onResume arms no cancel timer.
                if(!MidaLor.isNetworkAvailable())
                {
                    RaveLog.e(TAG, "Unable to connect to Facebook. Device has no internet connection");
                    
                    showNoConnectionDialog();
                }
                else
                {
                    // Set before connectTo so that an onResume during the external connect flow
                    // can see the attempt in progress.
                    sFacebookConnectInitiated = true;
                    
                    MidaLor.connectTo("Facebook", new RaveCompletionListener()
                    {
                        @Override
                        public void onComplete(RaveException e)
                        {
                            // Cleared first, on success and on every error, so a later onResume
                            // does not arm the cancel timer for an attempt that has already
                            // finished.
                            sFacebookConnectInitiated = false;
                            
                            if (e == null)
                            {
                                doPostLogin();
                            }
                            else 
                            {
                                // The offline dialog is posted through a Handler instead of being
                                // shown directly inside the completion callback.
                                if(BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e))
                                {
                                    new Handler().post(new Runnable() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            showOfflineDialog();
                                        }
                                    });
                                }
                                else if (e instanceof RaveCanceledException)
                                {
                                    // A user cancel is only logged; the scene stays as it is.
                                    bfgLog.debug(TAG, "Connecting to Facebook cancelled by user");
                                }
                                else if(e instanceof RavePluginConfigurationException)
                                {
                                    bfgLog.e(TAG, "RavePluginConfigurationException: " + e.getMessage());
                                    showErrorAlertDialog(getLocalizedString("Unknown error occurred. Please contact developers."));
                                }
                                else if(e.getErrorCode() == 442 
                                            || e.getErrorCode() == 445)
                                {
                                    // Codes 442 and 445 show the already-connected message. On
                                    // dismiss, the BigFish plugin is logged out and the views are
                                    // refreshed. Errors that match none of these branches show
                                    // nothing.
                                    RaveWelcomeScene.this.showErrorAlertDialog(new BigFishDialogScene.DismissHandler()
                                    {
                                        
                                        @Override
                                        public void onDismiss(boolean v)
                                        {
                                            // The busy state is cleared before logging out, so the
                                            // scene is not left busy while the refresh runs.
                                            setSceneIsBusy(false);
                                            
                                            ((RaveConnectPlugin)MidaLor.authenticationManager.getConnectPlugin("BigFish")).logOut();
                                              
                                            doPostLogin();
                                        }
                                    }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
                                }
                            }
                        }
                    });
                }
            }
        });
        
        addOnTapListener(ACTION_DONE, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {    
                // The order is finish first, then dismissAll, the same as the not-now and success
                // back-press paths.
                RaveWelcomeScene.this.finish();
                
                RaveWelcomeScene.this.dismissAll();
            }
        });
        
        // Same body as handleClose. In newsletter mode the scene is not finished; only dismissAll
        // runs.
        addOnTapListener("dismiss", new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {      
                resetErrorFlags();
                
                if(!mIsNewsletterLandingScene)
                {
                    RaveWelcomeScene.this.finish();
                }
                
                RaveWelcomeScene.this.dismissAll();
            }
        });
        
        addOnTapListener(ACTION_CLOSE, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {      
                resetErrorFlags();
                
                if(!mIsNewsletterLandingScene)
                {
                    RaveWelcomeScene.this.finish();
                }
                
                RaveWelcomeScene.this.dismissAll();
            }
        });
        
        addOnTapListener(ACTION_NOT_NOW, new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {    
                RaveWelcomeScene.this.finish();
                
                RaveWelcomeScene.this.dismissAll();
            }
        });
    }  
    
    @Override
    protected String getXmlResourceFileName() 
    {
        // For example, with the flag set this returns the newsletter layout; otherwise it returns
        // the sign-up landing layout. The CSS choice below follows the same flag.
        return mIsNewsletterLandingScene ? NEWSLETTER_WELCOME_XML_RESOURCE_NAME : DEFAULT_WELCOME_XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() 
    {
        return mIsNewsletterLandingScene ? NEWSLETTER_WELCOME_CSS_RESOURCE_NAME : DEFAULT_WELCOME_CSS_RESOURCE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup rootView) 
    {
        // Both containers are toggled opposite to each other, so exactly one is visible.
        View restApiFailureView = findViewByXMLId("sign-up-coppa-failure");       
        View signUpSuccessfulView = findViewByXMLId("sign-up-successful");
        
        if (mSignUpFailed)
        {
            restApiFailureView.setVisibility(View.VISIBLE);
            
            signUpSuccessfulView.setVisibility(View.GONE);
            
            interceptCoppaHyperlink();
        }
        else
        {
            restApiFailureView.setVisibility(View.GONE);
            
            signUpSuccessfulView.setVisibility(View.VISIBLE);
            
            // The done view is looked up in both modes. The label, picture and options views are
            // looked up only outside newsletter mode, and updateViews uses them, so it is called
            // only in that mode.
            mSignUpDone = findViewByXMLId("sign-up-done");
            
            if(!mIsNewsletterLandingScene)
            {
                mUserIdLabel = (TextView) findViewByXMLId("user-id-label");
                // Caps the label at two lines with a trailing ellipsis for long names or emails.
                mUserIdLabel.setMaxLines(2);
                mUserIdLabel.setEllipsize(TextUtils.TruncateAt.END);
                
                mProfilePicHolder = (ImageView) findViewByXMLId("profile-pic");

                mConnectToFacebookOptions = findViewByXMLId("connect-to-facebook-options");
                // This is the starting state until updateViews' connect-state check decides which
                // of the two to show.
                mConnectToFacebookOptions.setVisibility(View.GONE);
                mSignUpDone.setVisibility(View.VISIBLE);
            }
                     
            if(!mIsNewsletterLandingScene)
            {
                updateViews();
            }
        }
        
        addAutomationSupport();
        addTouchSupport();
    }

    private void addAutomationSupport()
    {
        
    }
    
    /**
     * Each button is optional. The null checks let either layout leave any of them out.
     */
    private void addTouchSupport()
    {
        View connectButton = findViewByXMLId("connect-to-facebook-button");
        if (connectButton != null)
        {
            connectButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        
        View notNowButton = findViewByXMLId("not-now-button");
        if (notNowButton != null)
        {
            notNowButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
        
        View doneButton = findViewByXMLId("connect-to-facebook-done");
        if (doneButton != null)
        {
            doneButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
    }

    @Override
    public void onResume()
    {        
        super.onResume();
        
        // Refreshes on every resume, but only when the success view and user views exist, because
        // updateViews needs them.
        if(!mSignUpFailed && !mIsNewsletterLandingScene)
        {
            updateViews();
        }
        
        // Covers a connect attempt that started with no callback deferred yet.
        if(sFacebookConnectInitiated && !sFacebookConnectCallbackPending)
        {
            // If the Facebook connect flow hasn't completed after a delay, show the cancel option.
            new Handler().postDelayed(new Runnable() 
            {
                @Override
                public void run()
                {
                    updateCancelButtonVisibility(View.VISIBLE);
                    
                    // Clearing the flag stops later resumes from arming the timer again for this
                    // attempt.
                    sFacebookConnectInitiated = false;
                }
            }, 4000);
        }
        else if(sFacebookConnectCallbackPending)
        {
            // Reached when a connect result arrived while activities were paused. After 1000 ms
            // the progress dialog is dismissed and doPostLogin runs again, now normally with
            // activities resumed.
            new Handler().postDelayed(new Runnable() 
            {
                @Override
                public void run()
                {
                    dismissRaveProgressDialog();
                    
                    doPostLogin();
                }
            }, 1000);
        }
    }
    
    /**
     *  Updates the views, or defers the update until the activities are resumed.
     */
    private void doPostLogin()
    {
        // Paused case: only the flag is set and nothing is updated. onResume completes the work.
        if(!bfgManagerInternal.activitiesStateResumed())
        {
            sFacebookConnectCallbackPending = true;
            
            return;
        }
        
        // Cleared so that the next onResume does not repeat the refresh.
        sFacebookConnectCallbackPending = false;
        
        new Handler().post(new Runnable() 
        {
            @Override
            public void run() 
            {     
                updateViews();
            }
        });        
    }
    
    private void updateViews()
    {
        mCurrentUser = MidaLor.getCurrentUser();
        
        if(!bfgTextUtils.isEmpty(mCurrentUser.getDisplayName()))
        {
            mUserIdLabel.setText(mCurrentUser.getDisplayName());
        }
        else if(!bfgTextUtils.isEmpty(mCurrentUser.getEmail()))
        {
            mUserIdLabel.setText(mCurrentUser.getEmail());
        }
        else
        {
            mUserIdLabel.setText("");
        }
                
        // Asynchronous. isConnected alone decides the toggle: connected hides the connect options
        // and shows done, otherwise the reverse. Any exception is not examined.
        RaveAuthentication.fetchConnectStateOf("Facebook",
                new RaveAuthenticationManager.RaveConnectStateListener()
                {
                    @Override
                    public void onComplete(boolean isConnected, String userId, RaveException e)
                    {
                        bfgLog.debug(TAG, "User Facebook Connect State: " + isConnected);
                        
                        if(isConnected)
                        {
                            mConnectToFacebookOptions.setVisibility(View.GONE);
                            
                            mSignUpDone.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mConnectToFacebookOptions.setVisibility(View.VISIBLE);
                            
                            mSignUpDone.setVisibility(View.GONE);
                        }
                    }
                });
               
                
        // Runs straight after the connect-state request is issued, without waiting for its result.
        updateProfilePicture(mCurrentUser.getPictureURL());
    }
    
    private void updateProfilePicture(String imageUrl)
    {
        try
        {
            // A new loader is created on each call. A RaveException from creating it or loading is
            // printed, and the picture is left as it was.
            BigFishProfilePictureLoader profilePicLoader = new BigFishProfilePictureLoader(getActivity(), mProfilePicHolder);
            
            profilePicLoader.loadProfilePicture(imageUrl);
        }
        catch (RaveException e)
        {
            e.printStackTrace();
        }
    }
 
    /**
     *  Sets whether this is a landing scene or Big Fish newsletter completion scene
     *  
     *  @param isNewsletterLandingScene
     */
    public void setIsNewsletterLandingScene(boolean isNewsletterLandingScene)
    {
    	mIsNewsletterLandingScene = isNewsletterLandingScene;
    }
    
    @Override
    public void onBackPressed()
    {
        // Success closes with finish and dismissAll. Failure uses finish(true) and dismissAll,
        // then also runs the base back handling.
        if(!mSignUpFailed)
        {
            finish();

            dismissAll();
        }
        else
        {
            finish(true);

            dismissAll();

            super.onBackPressed();
        }        
    }
    
    private void interceptCoppaHyperlink()
    {
        // Link clicks inside the hyperlink text open in the bfgManager web browser. A null link
        // returns false, so the click is treated as unhandled.
        TextView hyperLinkTextView = (TextView) findViewByXMLId("coppa-eligibility-error-hyperlink");
        
        if (hyperLinkTextView != null)
        {
            HtmlTextView.prepareTextView(hyperLinkTextView, new HtmlTextView.Callback()
            {
                @Override
                public boolean onClick(View view, String link)
                {
                    if (link == null)
                    {
                        return false;
                    }
                    
                    bfgManager.sharedInstance().showWebBrowser(link);
                    
                    return true;
                }
            });
        }
    }
}
