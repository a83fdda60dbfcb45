/*
 * Shows a modal prompt that asks whether to merge the current account with another one, and
 * reports the answer through a RaveMergePolicy.RaveMergeDecisionListener. The caller sets the two
 * users and the listener through the setters. onSceneViewCreated reads those fields once, so they
 * must be set before the view is built. For each user that is set, it fills in a profile picture,
 * a display name and an email. Tapping merge or cancel closes the scene and passes true or false
 * to the listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;

@SuppressWarnings("nls")
public class BigFishMergeDecisionScene extends ModalWindowScene {
	public static final String SCENE_NAME = "MergeDecision";
	private static final String TAG = "BigFishMergeDecisionScene";

	private UserProfilePictureWidget mCurrentProfilePictureWidget = null;
	private RaveUser mCurrentUser = null;

	private UserProfilePictureWidget mOtherProfilePictureWidget = null;
	private RaveUser mOtherUser = null;

	/**
	 * Preview of the merged account. It is given the other user, not the current one.
	 */
	private UserProfilePictureWidget mMergeProfilePictureWidget = null;

	/**
	 * Both tap handlers call this directly, so it must be set before either button can be tapped.
	 */
	private RaveMergePolicy.RaveMergeDecisionListener mMergeDecisionListener;

	public BigFishMergeDecisionScene(Activity activity) {
		super(activity);
		// Handlers are registered by name in the constructor, before any view exists. The scene
		// layout refers to them as "handleMerge" and "handleCancel".
		addOnTapListeners();
	}

	public void setCurrentUser(RaveUser currentUser) {
		mCurrentUser = currentUser;
	}

	public void setOtherUser(RaveUser otherUser) {
		mOtherUser = otherUser;
	}

	public void setMergeDecisionListener(RaveMergePolicy.RaveMergeDecisionListener mergeDecisionListener) {
		mMergeDecisionListener = mergeDecisionListener;
	}

	private void addOnTapListeners() {
		addOnTapListener("handleMerge", new View.OnClickListener() {
			@Override public void onClick(View view) {
				// The scene is finished before the listener runs, so the decision is reported
				// after the prompt has closed.
				finish();
				mMergeDecisionListener.mergeDecision(true);
			}
		});

		addOnTapListener("handleCancel", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				mMergeDecisionListener.mergeDecision(false);
			}
		});
	}

	@Override
	public void onSceneViewCreated(ViewGroup parent) {
		// Each user's block runs only when that user was set. Within a block, each widget or label
		// missing from the layout is skipped on its own, and the others are still filled.
		if (mCurrentUser != null) {
			UserProfilePictureWidget currentUserProfileWidget = (UserProfilePictureWidget) findWidgetById("current-user-profile",
					UserProfilePictureWidget.class);
			mCurrentProfilePictureWidget = currentUserProfileWidget;
			if (mCurrentProfilePictureWidget != null) {
				mCurrentProfilePictureWidget.setUser(mCurrentUser);
			}

			TextView currentUserDisplayNameLabel = (TextView) findViewByXMLId("current-user-displayname");
			if (currentUserDisplayNameLabel != null) {
				currentUserDisplayNameLabel.setText(mCurrentUser.getDisplayName());
			}

			TextView currentUserEmailLabel = (TextView) findViewByXMLId("current-user-email");
			if (currentUserEmailLabel != null) {
				currentUserEmailLabel.setText(mCurrentUser.getEmail());
			}
		}

		if (mOtherUser != null) {
			UserProfilePictureWidget otherUserProfileWidget = (UserProfilePictureWidget) findWidgetById("other-user-profile",
					UserProfilePictureWidget.class);
			mOtherProfilePictureWidget = otherUserProfileWidget;
			if (mOtherProfilePictureWidget != null) {
				mOtherProfilePictureWidget.setUser(mOtherUser);
			}

			TextView otherUserDisplayNameLabel = (TextView) findViewByXMLId("other-user-displayname");
			if (otherUserDisplayNameLabel != null) {
				otherUserDisplayNameLabel.setText(mOtherUser.getDisplayName());
			}

			TextView otherUserEmailLabel = (TextView) findViewByXMLId("other-user-email");
			if (otherUserEmailLabel != null) {
				otherUserEmailLabel.setText(mOtherUser.getEmail());
			}

			// The merge preview is filled only in the other-user branch. If only the current user
			// is set, the preview stays empty.
			UserProfilePictureWidget mergeUserProfileWidget = (UserProfilePictureWidget) findWidgetById("merge-user-profile",
					UserProfilePictureWidget.class);
			mMergeProfilePictureWidget = mergeUserProfileWidget;
			if (mMergeProfilePictureWidget != null) {
				mMergeProfilePictureWidget.setUser(mOtherUser);
			}
		}
	}

	@Override
	protected String getXmlResourceFileName() {
		// Layout and style are read from the fixed resource names returned here and below.
		return "MergeDecisionScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "MergeDecisionScene.css";
	}
}
