/*
 * Shows a modal scene with three friend-connect widgets. Each widget is bound to its own
 * RaveConnectFriendsController, keyed by a provider string. The controllers are created once in
 * the constructor. onSceneViewCreated looks up each widget by id and initializes any that exist
 * with this scene and its matching controller. Each toggle tap checks network availability at that
 * moment: if online it toggles the matching widget, otherwise it shows the no-connection dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

@SuppressWarnings("nls")
public class FindFriendsScene extends ModalWindowScene {

	public static final String SCENE_NAME = "FindFriends";
	private static final String TAG = "FindFriendsScene";

	/**
	 * Each widget field stays null when its id is absent from the layout.
	 */
	private RaveConnectFriendsWidget mPhoneBookWidget;
	private RaveConnectFriendsWidget mFacebookConnectWidget;
	private RaveConnectFriendsWidget mGoogleConnectWidget;

	private RaveConnectFriendsController mFacebookController;
	private RaveConnectFriendsController mGoogleController;
	private RaveConnectFriendsController mPhoneBookController;

	public FindFriendsScene(Activity activity) {
		super(activity);
		addOnTapListeners();

		// The controllers are built once per scene instance. Every pass through onSceneViewCreated
		// hands the same controller objects to the widgets, so controller state outlives a rebuilt
		// view.
		mFacebookController = new RaveConnectFriendsController("Facebook");
		mGoogleController = new RaveConnectFriendsController("Google");
		mPhoneBookController = new RaveConnectFriendsController("Phonebook");
	}

	@Override
	public void onSceneViewCreated(ViewGroup parent) {
		// A widget is initialized only if the layout contains it. The third argument to init is
		// always null here.
		mFacebookConnectWidget = (RaveConnectFriendsWidget) findWidgetById("facebook-connect-widget", RaveConnectFriendsWidget.class);
		if (mFacebookConnectWidget != null) {
			mFacebookConnectWidget.init(this, mFacebookController, null);
		}

		mGoogleConnectWidget = (RaveConnectFriendsWidget) findWidgetById("google-connect-widget", RaveConnectFriendsWidget.class);
		if (mGoogleConnectWidget != null) {
			mGoogleConnectWidget.init(this, mGoogleController, null);
		}

		mPhoneBookWidget = (RaveConnectFriendsWidget) findWidgetById("phone-book-connect-widget", RaveConnectFriendsWidget.class);
		if (mPhoneBookWidget != null) {
			mPhoneBookWidget.init(this, mPhoneBookController, null);
		}
	}

	private void addOnTapListeners() {
		// The tap names "toggleFacebook", "toggleGoogle" and "togglePhonebook" link the layout's
		// buttons to the three listeners built below.
		addOnTapListener("toggleFacebook", getFacebookToggleListener());

		addOnTapListener("toggleGoogle", getGoogleToggleListener());

		addOnTapListener("togglePhonebook", getPhoneBookToggleListener());
	}

	private View.OnClickListener getGoogleToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Network availability is checked on each tap, not once at setup, so a dropped
				// connection is caught at the moment of the tap.
				if (MidaLor.isNetworkAvailable()) {
					mGoogleConnectWidget.toggle();
				}
				else {
					showNoConnectionDialog();
				}
			}
		};
	}

	private View.OnClickListener getFacebookToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (MidaLor.isNetworkAvailable()) {
					mFacebookConnectWidget.toggle();
				}
				else {
					showNoConnectionDialog();
				}
			}
		};
	}

	private View.OnClickListener getPhoneBookToggleListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (MidaLor.isNetworkAvailable()) {
					mPhoneBookWidget.toggle();
				}
				else {
					showNoConnectionDialog();
				}
			}
		};
	}

	@Override
	protected String getXmlResourceFileName() {
		return "FindFriendsScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "FindFriendsScene.css";
	}
}
