package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.util.logger.RaveLog;

/**
 * A scene for supporting the Sign-Out of an available User Rave account from the device.
 * <p>
 * If the user cancels, then no change occurs.
 * If signing out is chosen by the user, then the user is logged out and the scene
 * is finished.
 */
public class RaveSignOutScene extends ModalWindowScene {
	/**
	 * Member name for tagging each class-specific print statements.
	 */
    private static final String TAG = "RaveSignOutScene";

	/**
	 * String name of the scene CSS file.
	 */
    private static final String CSS_RESOURCE_NAME = "SignOutScene.css";

	/**
	 * String name of the scene XML file.
	 */
    private static final String XML_RESOURCE_NAME = "SignOutScene.xml";

	/**
	 * Action attachment associated with the scene's sign out element.
	 */
    private static final String ACTION_HANDLE_SIGN_OUT = "handleSignOut";

	/**
	 * Action attachment associated with the scene's cancellation element.
	 */
    private static final String ACTION_HANDLE_DONT_SIGN_OUT = "handleDontSignOut";

	/**
	 * Holds the caller's listener. Despite the name, this scene reports sign-out results through
	 * it.
	 */
	private BigFishSceneCompleteListener mSignUpListener;

	/**
	 * Indicates if the scene completion listener was called.
	 * Prevents multiple executions of the completion listener.
	 */
    private boolean mCallbackDone = false;

    /**
     * Mandatory constructor that builds the basic objects.
     * <p>
     * The constructor does not initialize the scene with all its views and components, to add
	 * the views and components the scene has to be created.
     *
     * @param parentActivity    The parent activity this scene belongs to.
     */
	public RaveSignOutScene(Activity parentActivity) {
        super(parentActivity);
        addOnTapListeners();
    }

	@Override
    public void onSceneViewCreated(ViewGroup container) {
        addAutomationSupport();
		addTouchResponsiveness();
    }

	private void addTouchResponsiveness() {
		View signOutButton = findViewByXMLId("sign-out-button");
		View dontSignOutButton = findViewByXMLId("dont-sign-out-button");

		if(signOutButton != null) {
			signOutButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}

		if(dontSignOutButton != null) {
			dontSignOutButton.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}
	}

    private void addOnTapListeners() {
        // Add the action handler when tapping the sign out button.
        addOnTapListener(ACTION_HANDLE_SIGN_OUT, new View.OnClickListener() {
            public void onClick(final View view) {

				// only allow log out if we are logged in
				if (MidaLor.isLoggedIn()) {
					showRaveProgressDialog("Disconnecting...", null);

					MidaLor.logOut(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							// Dismissed before finish on both the success and the error path.
							dismissRaveProgressDialog();
							if (exception != null) {
								// A failed logout still finishes the scene. The error is reported
								// only by a toast.
								Toast.makeText(view.getContext(), getLocalizedString("Error logging out"), Toast.LENGTH_SHORT).show();
							}
							finish();
						}
					});
				}

            }
        });

        // Add the action handler when tapping the cancel button.
        addOnTapListener(ACTION_HANDLE_DONT_SIGN_OUT, new View.OnClickListener() {
            public void onClick(View view) {
                resetErrorFlags();
				// Error flags are reset before completing. The true argument is passed as given to
				// finishScene.
				finishScene(true);
            }
        });
    }

	/**
	 * Sets the listener called once when the scene completes.
	 *
	 * <p>Callback:</p>
	 * <p>On cancel: {@link RaveCallbackResult#RESULT_CANCELED}.</p>
	 * <p>On error: {@link RaveCallbackResult#RESULT_ERROR}.</p>
	 * Otherwise: {@link RaveCallbackResult#RESULT_SUCCESSFUL}
	 *
	 * @param listener completion listener
	 */
	@Override
	public void setSceneCompleteListener(BigFishSceneCompleteListener listener) {
		mSignUpListener = listener;
		// Adapts the base boolean/exception callback to RaveCallbackResult. Cancellation takes
		// priority over an exception.
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean cancelled, RaveException exception) {
				// If no listener is set, mCallbackDone stays false, so a listener set later can
				// still fire.
				if (!mCallbackDone && (mSignUpListener != null)) {
					try {
						RaveCallbackResult result;
						if (cancelled) {
							result = RaveCallbackResult.RESULT_CANCELED;
						} else if (exception != null) {
							result = RaveCallbackResult.RESULT_ERROR;
						} else {
							result = RaveCallbackResult.RESULT_SUCCESSFUL;
						}
						mSignUpListener.onSceneComplete(result, null, exception);
					} catch (Throwable e) {
						RaveLog.e(TAG, "There was an error in the callback", e);
					}
					mCallbackDone = true;
				}
			}
		});
	}

    private void addAutomationSupport() {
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
