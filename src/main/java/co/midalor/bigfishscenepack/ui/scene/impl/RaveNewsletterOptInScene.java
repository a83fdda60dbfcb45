package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;

/**
 * Modal scene which prompts the user to opt in or out of receiving
 * Newsletter information.
 * <br />
 * There are two buttons provided in the scene for user to make the selection.
 * After a selection the welcome scene is shown.
 */
public class RaveNewsletterOptInScene extends ModalWindowScene {
    private static final String TAG = "RaveNewsletterOptInScene";

    /**
     * Two choices are offered, and every exit path calls setUserNewsletterPreference, which always
     * moves on to the welcome scene.
     */
    private static final String CSS_RESOURCE_NAME = "NewsletterOptInScene.css";
    private static final String XML_RESOURCE_NAME = "NewsletterOptInScene.xml";

    private static final String ACTION_HANDLE_NEWSLETTER_OPT_IN = "newsletterOptIn";
    private static final String ACTION_HANDLE_NEWSLETTER_OPT_OUT = "newsletterOptOut";
    private static final String ACTION_HANDLE_NEWSLETTER_OPT_IN_DISMISSED = "optInDismissed";

    /**
     * Allocate a new RaveNewsletterOptInScene object.
     * <p>
     * The constructor does not initialize the scene with all its views and components, to add
     * the views and components the scene has to be created.
     */
    public RaveNewsletterOptInScene(Activity parent) {
        super(parent);
        addOnTapListeners();
    }

    @Override
    public void onSceneViewCreated(ViewGroup container) {
        Button newsletterOptInButton = (Button) findViewByXMLId("newsletter-optin-button");
        if (newsletterOptInButton != null) {
            newsletterOptInButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }

        Button newsletterOptOutButton = (Button) findViewByXMLId("newsletter-optout-button");
        if (newsletterOptOutButton != null) {
            newsletterOptOutButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
        }
    }

    /**
     * Add the on tap listeners for the scene.
     */
    private void addOnTapListeners() {
        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_IN, new Button.OnClickListener() {
            public void onClick(View view) {
                    setUserNewsletterPreference(true);
            }
        });

        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_OUT, new Button.OnClickListener() {
            public void onClick(View view) {
                    setUserNewsletterPreference(false);
            }
        });

        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_IN_DISMISSED, new Button.OnClickListener() {
            public void onClick(View view) {
                // Dismissing is recorded to the server as an opt-out, not left unset.
                bfgLog.debug(TAG, "Newsletter Opt In Dismissed");
                // Also proceeds to the welcome scene.
                setUserNewsletterPreference(false);
            }
        });
    }

    /**
     * Sends the user's newsletter opt in preference and proceeds to the welcome scene.
     * @param hasUserOptedIn Flag to determine whether user has opted in or out of Newsletters.
     */
    private void setUserNewsletterPreference(final boolean hasUserOptedIn) {
        bfgLog.debug(TAG, "User subscribed to Newsletter: " + String.valueOf(hasUserOptedIn));
        String hmid = bfgRaveInternal.sharedInstance().hmid();
        // Fire-and-forget: the response is only logged, and failures are not surfaced to the user
        // or retried.
        SusiAPI.getInstance().subscribeToNewsletter(hmid, hasUserOptedIn, new NewsletterSubscriptionListener() {
            @Override
            public void onResponse(NewsletterSubscriptionResponse result, SocketTimeoutException exception) {
                if (exception != null) {
                    bfgLog.e(TAG, exception.getMessage());
                } else if (result != null) {
                    bfgLog.debug(TAG, String.format("Newsletter Opt %s %s", hasUserOptedIn ? "In" : "Out",
                            (result.success ? "Successful" : "Unsuccessful")));
                } else {
                    bfgLog.e(TAG, "NullPointerException:: Null Response received for Newsletter Subscription");
                }
            }
        });
        // Runs right after the request is sent, without waiting for the response, so navigation
        // never blocks on the network.
        proceedToWelcomeScene();
    }

    /**
     * Starts up the welcome scene and makes it visible to end-user
     */
    private void proceedToWelcomeScene() {
        RaveWelcomeScene scene = new RaveWelcomeScene(getActivity());
        scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
        scene.show();
    }

    /**
     * Pressing back is treated as opting out of Newsletters.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This sends an opt-out request and opens the welcome scene after the base back handling
        // has run.
        setUserNewsletterPreference(false);
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_NAME;
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_NAME;
    }
}
