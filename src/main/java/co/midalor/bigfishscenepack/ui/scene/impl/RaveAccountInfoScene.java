/*
 * Manages the current user's account screen, where the user sees their email, edits a screen name
 * and picks a profile picture. Unsaved edits live in mPendingFields and mPendingSaveMode. The
 * picture callback, cancel(), updateProfilePicture() and onBackPressed() all read these. Saving
 * first validates the trimmed name and pushes a display-name change. If a picture is pending, it
 * then uploads the picture, refreshes the current user and finishes. Between onResume and onPause
 * the scene observes the current user, so any change redraws the email label and the picture.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.widget.CustomEditProfilePictureWidget;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("nls")
/**
 * A scene used for getting new or review your current account information.
 * This scene provide contract {@link RaveCallbackResult}, that support three types
 * of compeletion: Successful, Error and Cancel.
 * For setting {@link RaveCallbackResult} contract use {@link #setSceneCompleteListener(BigFishSceneCompleteListener)}.
 */
public class RaveAccountInfoScene extends ModalWindowScene implements RaveUsersManager.RaveCurrentUserObserver {

	private static final String TAG = "RaveAccountInfoScene";


	/**
	 * These are keys into mPendingFields.
	 */
	private static final String SCREEN_NAME_FIELD = "screenName";
	private static final String PROFILE_PICTURE_FIELD = "profilePicture";

	public static final String SCENE_NAME = "AccountInfo";


	private TextView mEmailAddressLabel;
	private CustomEditProfilePictureWidget mProfilePictureWidget;

	private Button mSaveAndCloseButton;

	/**
	 * Holds edits that are not yet saved. PROFILE_PICTURE_FIELD maps to the local file path of a
	 * chosen picture that has not been uploaded.
	 */
	private Map<String, String> mPendingFields = new HashMap<String, String>();
	/**
	 * True after a picture is chosen and while a profile push is in flight. onBackPressed reads it
	 * to choose between cancelling edits and closing.
	 */
	private boolean mPendingSaveMode = false;
	/**
	 * The default layout name. setXmlFilename replaces it, and the new name is used the next time
	 * the layout is loaded.
	 */
	private String xmlFilename = "AccountInfoScene.xml";


	public RaveAccountInfoScene(Activity activity) {
		super(activity);

		addOnTapListeners();
	}


	/**
	 * Sets the filename for the .xml file used to construct the scene.
	 *
	 * @param xmlFilename
	 *        The name of the .xml file used to construct the scene.
	 */
	public void setXmlFilename(String xmlFilename) {
		this.xmlFilename = xmlFilename;
	}

	@Override
	public void userChanged(Collection<String> changes) {
		// Every change notification redraws both the label and the picture, whatever fields
		// changed.
		refreshControls();
	}

	@Override
	protected String getXmlResourceFileName() {
		return xmlFilename;
	}

	@Override
	public void onSceneViewCreated(ViewGroup parent) {
		mEmailAddressLabel = (TextView) findViewByXMLId("email-address-label");
		mSaveAndCloseButton = (Button) findViewByXMLId("save-button");

		mProfilePictureWidget = (CustomEditProfilePictureWidget) findWidgetById("profile-picture-widget", CustomEditProfilePictureWidget.class);
		if (mProfilePictureWidget != null) {
			mProfilePictureWidget.setSceneContext(this);
			mProfilePictureWidget.setListener(new CustomEditProfilePictureWidget.ProfilePictureListener() {

				@Override
				public void profilePictureSelected(String filePath) {
					// The chosen picture is only recorded and previewed here. It is uploaded
					// later, inside saveProfile, after the display-name push succeeds.
					mPendingFields.put(PROFILE_PICTURE_FIELD, filePath);
					mPendingSaveMode = true;

					updateProfilePicture();
				}

				@Override
				public void onError(RaveException e) {
					// A no-network error shows the connection dialog. Any other non-null error
					// shows its messages. A null error shows nothing.
					if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
						showNoConnectionDialog();
					}
					else if (e != null) {
						showErrorAlertDialog(e.getMessages());
					}
				}
			});
		}


		if (mEmailTextField != null) {
			// Combines the text class with the email variation and turns off suggestions.
			mEmailTextField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Either a hardware Enter key event or the IME Done action triggers a save.
					// Returning false leaves the action unconsumed, so the default editor handling
					// still runs.
					boolean enterDown = ((event != null) && ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)));
					boolean doneDown = (actionId == EditorInfo.IME_ACTION_DONE);
					if (enterDown || doneDown) {

						// emulate click on button 'Save'
						if (mSaveAndCloseButton != null) {
							// Saving goes through the same listener as tapping the button, so
							// validation is identical.
							mSaveAndCloseButton.performClick();
						}
					}
					return false;
				}
			});

			// Prefills the field with the current display name and puts the cursor at the end.
			// With no user or an empty name, the field is cleared.
			String screenName = null;
			if (MidaLor.getCurrentUser() != null) {
				screenName = MidaLor.getCurrentUser().getDisplayName();
			}
			if (!bfgTextUtils.isEmpty(screenName)) {
				mEmailTextField.setText(screenName);
				mEmailTextField.setSelection(screenName.length());
			}
			else {
				mEmailTextField.setText("");
			}
			// A non-empty pending screen name, if present, overrides the stored display name.
			if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {
				screenName = mPendingFields.get(SCREEN_NAME_FIELD);
				if (!bfgTextUtils.isEmpty(screenName)) {
					mEmailTextField.setText(screenName);
					mEmailTextField.setSelection(screenName.length()); // move
																	   // cursor
																	   // to the
																	   // end
				}
			}
		}


		// Shows cached data at once. updateCurrent then redraws the email label when the server
		// answers, whether or not it returned an error.
		updateLabels();
		updateProfilePicture();

		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				updateLabels();
			}
		});

		addAutomationSupport();
		addTouchSupport();
	}

	private void addTouchSupport() {
		// Gives the same alpha-change touch feedback to the sign-out button, the save button and
		// the picture widget, where each exists.
		View button = findViewByXMLId("sign-out-button");
		if (button != null) {
			button.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}
		button = findViewByXMLId("save-button");
		if (button != null) {
			button.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}
		button = findViewByXMLId("profile-picture-widget");
		if (button != null) {
			button.setOnTouchListener(new ChangeButtonAlphaOnInteraction());
		}
	}

	private void addAutomationSupport() {}


	private void addOnTapListeners() {
		addOnTapListener("handleSignOut", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				RaveSignOutScene signOutChoiceScene = new RaveSignOutScene(getActivity());

				signOutChoiceScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
					@Override
					public void onSceneComplete(RaveCallbackResult reason, BigFishSignUpData signupInfo,
							RaveException e) {
						// A sign-out error is passed on as this scene's own completion event.
						// Success closes this scene. Cancel and any other result leave it open.
						switch (reason) {
						case RESULT_ERROR:
							raiseSceneCompleteEvent(reason, signupInfo, e);
							break;
						case RESULT_SUCCESSFUL:
							finish();
							break;
						default:
							break;
						}
					}
				});
				signOutChoiceScene.show();
			}
		});

		addOnTapListener("handleSave", getSaveListener());
	}

	protected View.OnClickListener getSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		};
	}

	@Override
	public void onBackPressed() {
		// With pending edits, back discards them and keeps the scene open. Otherwise back closes
		// it. This also applies while a push is in flight.
		if (mPendingSaveMode) {
			cancel();
		}
		else {
			finish();
		}
	}

	private void save() {
		if (!MidaLor.isNetworkAvailable()) {
			showNoConnectionDialog();
			return;
		}

		RaveUser user = MidaLor.usersManager.getCurrent();

		String rawEmail = mEmailTextField.getText().toString();
		String trimmedEmail = rawEmail.trim();
		// A guest who leaves the field blank just closes the scene and saves nothing.
		if (user.isGuest() && trimmedEmail.isEmpty()) {
			finish();
			return;
		}

		// The length rule applies only when the trimmed name differs from the current one,
		// ignoring case. For example, "Bo" (2 chars) shows the error. "bob" when the current name
		// is "BOB" skips the check and saves.
		if (!trimmedEmail.equalsIgnoreCase(MidaLor.getCurrentUser().getDisplayName())) {
			if (trimmedEmail.length() < 4 || trimmedEmail.length() > 16) {
				// Sets the shared error flag, shows the invalid-input notice if it exists, updates
				// the text box state, and stops before anything is sent.
				sHasPrimaryEmailError = true;
				if (mInvalidEmailErrorDialog != null) {
					mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
				}
				updateTextBoxState(0, 2);
				return;
			}
		}

		saveProfile();
	}

	private void saveProfile() {
		// Network is checked again here. A failure is logged as well as shown.
		if (!MidaLor.isNetworkAvailable()) {
			RaveLog.e(TAG, "Unable to update profile. Device has no internet connection");
			showNoConnectionDialog();
			return;
		}

		RaveUsersManager.RaveUserChanges userChanges = new RaveUsersManager.RaveUserChanges();

		String screenName = mEmailTextField.getText().toString().trim();
		// A blank name leaves the display name out of the change set.
		if (!(bfgTextUtils.isEmpty(screenName))) {
			userChanges.setDisplayName(screenName);
		}

		// Set before the push so that a back press during the request goes to cancel(). The
		// callback clears it whatever the result.
		mPendingSaveMode = true;

		showRaveProgressDialog("Saving Profile", null);
		MidaLor.usersManager.pushUserChanges(userChanges, new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				mPendingSaveMode = false;

				dismissRaveProgressDialog();

				if (exception != null) {
					if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
						showNoConnectionDialog();
					}
					else if (exception.getErrorCode() == 440) { // DuplicateEmail
						boolean hasEmailError = false;
						for (String m : exception.getMessages()) {
							if (m.contains("email")) {
								hasEmailError = true;
								String errorEmailNotUnique = getLocalizedString("RSEmailNotUnique").toString();
								showErrorAlertDialog(errorEmailNotUnique);
								break;
							}
						}
						if (!hasEmailError) {
							showErrorAlertDialog(exception.getLocalizedMessage());
						}
					}
					else {
						showErrorAlertDialog(exception.getLocalizedMessage());
					}

					revertUser();
				}
				else {

					// A pending picture is uploaded only after the profile push succeeds. The
					// progress dialog stays open through upload and refresh and is dismissed by
					// whichever step ends the chain. If the upload fails, the scene stays open and
					// the picture stays pending.
					if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
						String photoPath = mPendingFields.get(PROFILE_PICTURE_FIELD);

						showRaveProgressDialog("Uploading Profile Picture", null);
						mProfilePictureWidget.uploadPhoto(photoPath, new RaveCompletionListener() {
							@Override
							public void onComplete(RaveException exception) {
								if (exception != null) {
									dismissRaveProgressDialog();

									if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
										showNoConnectionDialog();
									}
									else {
										showErrorAlertDialog(exception.getLocalizedMessage());
									}
								}
								else {
									MidaLor.getProgress().setMessage("Updating Profile");

									// The user is re-fetched after the upload, before the picture
									// is redrawn and the flow finishes.
									MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException e) {
											dismissRaveProgressDialog();

											if (e == null) {
												updateProfilePicture();
												finishFlow();
											}
											else if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(e)) {
												showNoConnectionDialog();
											}
											else {
												showErrorAlertDialog(e.getLocalizedMessage());
											}
										}
									});
								}
							}
						});
					}
					else {
						finishFlow();
					}
				}
			}
		});
	}

	private void finishFlow() {
		finish();
	}

	private void revertUser() {
	}

	private void cancel() {
		mPendingSaveMode = false;

		// The picture is redrawn only if a pending one was being shown. Otherwise the displayed
		// picture already matches the stored user.
		boolean shouldUpdateProfilePicture = mPendingFields.containsKey(PROFILE_PICTURE_FIELD);

		mPendingFields.clear();

		updateLabels();

		if (shouldUpdateProfilePicture) {
			updateProfilePicture();
		}

		// Also clears focus and closes the soft keyboard, so the discarded edit is no longer
		// active.
		clearFocus();
		closeSoftKeyboard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The observer is added here and removed in onPause, so notifications arrive only while
		// the scene is resumed.
		MidaLor.usersManager.addCurrentUserObserver(this);

		refreshControls();

		updateUserInfo();
	}

	@Override
	public void onPause() {
		RaveLog.i(TAG, "onPause");

		super.onPause();

		MidaLor.usersManager.removeCurrentUserObserver(this);

		// On pause, clears the authenticator on the connect plugin registered as "BigFish", if
		// that plugin exists.
		BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
		if (connectPlugin != null) {
			connectPlugin.setAuthenticator(null);
		}
	}

	private void updateUserInfo() {
		// Runs on the UI thread. A logged-in user gets a server refresh: success redraws the
		// controls and errors are only logged. The controls are also redrawn at once when online.
		// A user who is not logged in only gets the email label refreshed.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (MidaLor.isLoggedIn()) {
					if (!isFinished()) {
						// The progress dialog appears only if the scene is not finished, the user
						// is missing or not a guest, and the network is up. The guest case
						// therefore refreshes silently.
						if ((MidaLor.getCurrentUser() == null || !MidaLor.getCurrentUser().isGuest()) &&
								MidaLor.isNetworkAvailable()) {
							showRaveProgressDialog("Getting user info",
									new RaveProgressDisplay.CancelHandler() {
										@Override
										public void onCancel() {
										}
									});
						}
					}

					MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException e) {
							dismissRaveProgressDialog();
							if (e != null) {
								RaveLog.e(TAG, "Error - " + e.getMessage(), e);
							}
							else {
								refreshControls();
							}
						}
					});

					if (MidaLor.isNetworkAvailable()) {
						refreshControls();
					}
				}
				else {
					updateLabels();
				}
			}
		});
	}

	private void refreshControls() {
		updateLabels();
		updateProfilePicture();
	}

	public void updateLabels() {
		// The label changes only when both the label and a current user exist.
		if (mEmailAddressLabel != null && MidaLor.getCurrentUser() != null) {
			mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());
		}
	}

	private void updateProfilePicture() {
		if (!isFinished() && (mProfilePictureWidget != null) && (MidaLor.getCurrentUser() != null)) {
			ImageView imageView = (ImageView) XMLSceneUtils.findXMLViewById(mProfilePictureWidget.getBuildingResultResult().view,
					"primary-profile-picture-view");

			String photoUrl = null;
			if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
				photoUrl = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
			}
			if (photoUrl == null) {
				photoUrl = MidaLor.getCurrentUser().getPictureURL();
			}

			try {
				BigFishProfilePictureLoader pictureLoader = new BigFishProfilePictureLoader(getActivity(), imageView);
				pictureLoader.loadProfilePicture(photoUrl);
			}
			catch (RaveException e) {
				// A loader failure is printed to the stack trace and not shown to the user.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mProfilePictureWidget != null) {
			// The result goes to the picture widget first, which handles its picker results, then
			// to the base scene.
			mProfilePictureWidget.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getCSSResourceFileName() {
		// The CSS name is fixed, while the XML layout name can be changed through setXmlFilename.
		return "AccountScene.css";
	}

}
