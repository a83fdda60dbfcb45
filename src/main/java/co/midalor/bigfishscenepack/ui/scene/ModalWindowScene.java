/*
 * Base for modal scenes: it builds a shared frame from ModalWindowWidget XML and CSS, loads each
 * subclass's own XML and CSS into the frame's "content-view", and binds optional email and
 * password fields, clear buttons and error views by XML id. Each field's look comes from three
 * image views and from static error flags shared by every scene instance; these are updated by
 * focus and text-change listeners that are attached in onResume and removed in onPause. Alert
 * dialogs are recorded so onViewAdded can rebuild them after the view is added again. The
 * constructor installs a progress display backed by one static dialog and a static busy flag.
 * Completion is reported once, through a listener that can be handed on to the next scene.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveNewsletterOptInScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all of our Rave scenes. Enforces the default root view creation with support for
 * things like the title and closing the dialog.
 */
public abstract class ModalWindowScene extends RaveSceneContext {


	/**
	 * Static, so one cached password value is shared by every scene; clearPassword resets it
	 * whenever the scene listener set by setSceneCompleteListener fires.
	 */
	protected static String sCachedPassword;

	/**
	 * Static lock shared by all instances. It is held while progress-dialog work is posted to the
	 * UI thread, and when the dialog's completion listener clears sDialog.
	 */
	private static final Object _mutex = new Object();

	/**
	 * Fallback text for the log and for the RaveException in onThirdPartyWidgetClicked when a
	 * caught exception has no message.
	 */
	protected static final String BFG_GENERIC_AUTH_EXCEPTION_MESSAGE = "An Unexpected error occurred while authenticating user";

	/**
	 * Localized and shown when a connect plugin cannot be found; showOkCancelDialog uses the same
	 * literal text when it is given no messages.
	 */
	protected static final String BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY = "Unknown error occurred. Please contact developers.";

	private static final String TAG = "ModalWindowScene";

	/**
	 * Tap action names registered in addOnClickListeners; each empties one field and moves focus
	 * to it.
	 */
	private static final String ACTION_CLEAR_EMAIL_TEXT = "clearEmailText";

	private static final String ACTION_CLEAR_PASSWORD_TEXT = "clearPasswordText";

	/**
	 * Looked up by XML id in initializeViews; they stay null when the subclass layout has no such
	 * id, which is why most uses check for null first.
	 */
	protected EditText mEmailTextField;
	protected EditText mPasswordTextField;

	protected Button mClearEmailEntry;
	protected Button mClearPasswordEntry;

	/**
	 * Error views shown under the fields; initializeViews picks which to show from the static
	 * error flags, and hideErrorDialogs hides all three.
	 */
	protected View mInvalidPasswordErrorDialog;
	protected View mInvalidEmailErrorDialog;
	protected View mAccountValidityErrorDialog;

	/**
	 * Field selectors and visual states passed to updateTextBoxState. Any other field value makes
	 * it return without changes, and any other state is shown as inactive.
	 */
	protected static final int BFG_EMAIL_TEXT_FIELD = 0;

	protected static final int BFG_PASSWORD_TEXT_FIELD = 1;

	protected static final int BFG_EDIT_BOX_INACTIVE = 0;

	protected static final int BFG_EDIT_BOX_ACTIVE = 1;

	protected static final int BFG_EDIT_BOX_ERROR = 2;

	/**
	 * Static, so an error raised on one scene is still shown when another scene's views are
	 * initialized. resetErrorFlags clears all three.
	 */
	protected static boolean sHasPrimaryPasswordError, sHasPrimaryEmailError, sHasSecondaryEmailError;


	protected static final long BFG_PROGRESS_DIALOG_LOCK_TIMEOUT = 4000l; // 4 seconds

	protected static final long BFG_DELAYED_APP_FOREGROUND_OFFSET = 1000l; // 1 second

	/**
	 * Stored by saveRaveInstanceState and only read back through getPluginKeyNameInstance and
	 * getExceptionInstance.
	 */
	private String mPluginKeyNameSavedInstance;
	private RaveException mExceptionSavedInstance;

	/**
	 * Set in the constructor and replaced by setContext only when the new context is an Activity;
	 * it supplies resources, the UI thread and the parent for new dialogs.
	 */
	private Activity mActivity;

	/**
	 * Any edit to the email text hides every error view, clears the error flags and shows email as
	 * active through updateViewOnTextChanged.
	 */
	private final TextWatcher mEmailTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateViewOnTextChanged(true);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Password counterpart of the email watcher; it is attached in onResume and removed in onPause
	 * like the email one.
	 */
	private final TextWatcher mPasswordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateViewOnTextChanged(false);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * On blur it hides the keyboard and shows error art if either email flag is set, otherwise
	 * inactive art. On focus it asks for the keyboard and, with no email error, shows active art
	 * and clears the password error flag.
	 */
	private final View.OnFocusChangeListener mEmailFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (!hasFocus) {
				if (imm != null) {
					imm.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), 0);
				}

				if (!sHasPrimaryEmailError && !sHasSecondaryEmailError) {
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
				} else {
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
			} else {
				if (imm != null) {
					imm.toggleSoftInputFromWindow(mEmailTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
				}

				if (!sHasPrimaryEmailError && !sHasSecondaryEmailError) {
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
					sHasPrimaryPasswordError = false;
				} else {
					updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				}
			}
		}
	};

	/**
	 * Mirror of the email listener, driven by the password flag alone. On focus with no password
	 * error it clears the primary email error flag.
	 */
	private final View.OnFocusChangeListener mPasswordFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (!hasFocus) {
				if (imm != null) {
					imm.hideSoftInputFromWindow(mPasswordTextField.getWindowToken(), 0);
				}

				if (sHasPrimaryPasswordError) {
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				} else {
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
				}
			} else {
				if (imm != null) {
					imm.toggleSoftInputFromWindow(mPasswordTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
				}

				if (sHasPrimaryPasswordError) {
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				} else {
					updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
					sHasPrimaryEmailError = false;
				}
			}
		}
	};

	/**
	 * Order matters: the progress display is installed before dismissRaveProgressDialog, so that
	 * call clears the busy flag and dismisses any leftover progress dialog through the new
	 * display. Tap actions are then registered before any scene XML is loaded.
	 */
	public ModalWindowScene(Activity activity) {
		super(activity);
		mActivity = activity;

		setupCustomProgressDisplay();

		dismissRaveProgressDialog();
		addOnClickListeners();

		// This only logs; construction still completes when the scene pack is not initialized.
		if (!BigFishScenePack.isScenePackInitialized()) {
			RaveLog.e("Rave", "Unable to show scene.  Make sure the scene pack is initialized using an "
					+ "initialize method in BigFishScenePack instead of calling an initialize method in MidaLor "
					+ "directly.");
		}

		bfgRave.finalizeGoogleLoginStatus();
	}

	/**
	 * Picks the scene shown after a login. The newsletter opt-in scene is used only when the key
	 * is "Facebook" or "Google" (any case), a current user with a non-empty email exists, and
	 * opt-in is required. For example, "google" with a user email and opt-in required gives the
	 * opt-in scene; a null key, "Email" or an empty email gives the welcome scene.
	 */
	protected ModalWindowScene getLoginSuccessfulScene(String pluginKeyName) {

		if (bfgAssert.isNotNull(pluginKeyName, "Null Plugin Key provided. proceeding to Welcome Scene")) {

			RaveUser raveUser = MidaLor.getCurrentUser();

			if (bfgAssert.isNotNull(raveUser, "Rave User instance cannot be null. Proceeding to Welcome scene.")
			 && !bfgTextUtils.isEmpty(raveUser.getEmail())
			 && BigFishScenePackUtils.requiresNewsletterOptIn()
			 && (pluginKeyName.equalsIgnoreCase("Facebook") || pluginKeyName.equalsIgnoreCase("Google"))) {
				return new RaveNewsletterOptInScene(getActivity());
			}
		}

		return new RaveWelcomeScene(getActivity());
	}

	/**
	 * Names of the subclass's CSS and XML resources, loaded into the content view by
	 * onSetupContentView.
	 */
	protected abstract String getCSSResourceFileName();

	protected abstract String getXmlResourceFileName();

	/**
	 * Hook called by createDefaultRootView once the content XML, CSS and field bindings are in
	 * place.
	 */
	public abstract void onSceneViewCreated(ViewGroup view);

	/**
	 * Keeps the arguments of one showOkCancelDialog call, so onViewAdded can build the same dialog
	 * again; the AlertDialog is attached after it is shown.
	 */
	private static class DialogMeta {

		private final BigFishDialogScene.DismissHandler mDismissHandler;
		private final CharSequence mOkText;
		private final CharSequence mCancelText;
		private final CharSequence[] mMsg;
		private AlertDialog mAlertDialog;

		private DialogMeta(BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg) {
			mDismissHandler = dismissHandler;
			mOkText = okText;
			mCancelText = cancelText;
			mMsg = msg;
		}

		public AlertDialog getAlertDialog() {
			return mAlertDialog;
		}

		public void setAlertDialog(AlertDialog mAlertDialog) {
			this.mAlertDialog = mAlertDialog;
		}
	}

	/**
	 * Wrap-content size centered in the parent, so dialog scenes shown by showSceneContextDialog
	 * take only the room their content needs.
	 */
	private static FrameLayout.LayoutParams createWindowManagerLayoutParams(Context context) {
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		return lp;
	}

	/**
	 * Set in show(): true when no non-dialog scene view was on top at that moment, meaning this
	 * scene opened the stack.
	 */
	private boolean mIsRootScene;

	public boolean  isRootScene(){
		return mIsRootScene;
	}

	/**
	 * Handle the back button
	 *
	 * @return onClickListener that handles the back button
	 */
	protected View.OnClickListener getBackButtonListener() {
		// The error flags are static, so they are reset before going back; otherwise the previous
		// scene would show them when its views are initialized.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetErrorFlags();
				onBackPressed();
			}
		};
	}

	/**
	 * Get the activity that is bound to this scene
	 *
	 * @return Activity bound to this class
	 */

	public Activity getActivity() {
		return mActivity;
	}


	/**
	 * A non-Activity context leaves mActivity unchanged, so getActivity keeps returning the last
	 * Activity seen.
	 */
	@Override
	public void setContext(Context context) {
		super.setContext(context);

		if(context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Listeners are added here and removed in onPause. TextView keeps every watcher it is given,
	 * so adding them only on resume stops one edit from running the same watcher more than once.
	 * Clear-button visibility is synced with any text already present.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mEmailTextField != null) {
			mEmailTextField.addTextChangedListener(mEmailTextWatcher);
			mEmailTextField.setOnFocusChangeListener(mEmailFocusChangeListener);

			if(mClearEmailEntry != null) {
				mClearEmailEntry.setVisibility( bfgTextUtils.isEmpty(mEmailTextField.getText().toString()) ?
						View.GONE : View.VISIBLE);
			}
		}

		if(mPasswordTextField != null) {
			mPasswordTextField.addTextChangedListener(mPasswordTextWatcher);
			mPasswordTextField.setOnFocusChangeListener(mPasswordFocusChangeListener);

			if(mClearPasswordEntry != null) {
				mClearPasswordEntry.setVisibility( bfgTextUtils.isEmpty(mPasswordTextField.getText().toString()) ?
						View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Undoes onResume, so no text or focus callbacks reach this scene while it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mEmailTextField != null) {
			mEmailTextField.removeTextChangedListener(mEmailTextWatcher);
			mEmailTextField.setOnFocusChangeListener(null);
		}

		if(mPasswordTextField != null) {
			mPasswordTextField.removeTextChangedListener(mPasswordTextWatcher);
			mPasswordTextField.setOnFocusChangeListener(null);
		}
	}

	/**
	 * Find a widget builder by its XML ID and class.
	 *
	 * @param id The XML ID to find
	 * @param clazz The builder class to match
	 *
	 * @return matching widget builder, or null
	 */
	public AbsPWidgetBuilder findWidgetById(String id, Class clazz) {
		// Matches the builder's exact class with equals, so a subclass of clazz does not match;
		// the first match among builders with that id wins, and null comes back when none match.
		for (IXMLSceneConcreteViewBuilder builder : (List<IXMLSceneConcreteViewBuilder>) (List) findBuildersById(id)) {
			if (builder.getClass().equals(clazz)) {
				return (AbsPWidgetBuilder) builder;
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ViewGroup createDefaultRootView() {
		// Builds the shared frame first, then the subclass content inside "content-view". If that
		// id is missing or is not a ViewGroup, neither onSetupContentView nor onSceneViewCreated
		// runs and the field references stay null.
		ViewGroup rootView = super.createDefaultRootView();
		loadSceneXML("ModalWindowWidget.xml", rootView);
		applyCSS("ModalWindowWidget.css", rootView);

		View contentView = findViewByXMLId("content-view");

		if (contentView instanceof ViewGroup) {
			ViewGroup content = (ViewGroup) contentView;
			onSetupContentView(content);
			onSceneViewCreated(content);
		}

		return rootView;
	}

	@Override
	public void onViewAdded() {
		super.onViewAdded();

		// Re-show any dialogs that were open before the view was re-added
		if(mDialogMetas != null && mDialogMetas.size() > 0) {
			// The list is taken and the field nulled before looping, because showOkCancelDialog
			// adds a new record to mDialogMetas for each rebuilt dialog. Adding to the same list
			// while iterating it would throw ConcurrentModificationException.
			List<DialogMeta> dialogMetas = mDialogMetas;
			mDialogMetas = null;

			for(DialogMeta d : dialogMetas) {
				if(d.getAlertDialog().isShowing()) {
					d.getAlertDialog().dismiss();
				}

				showOkCancelDialog(d.mDismissHandler, d.mOkText, d.mCancelText, d.mMsg);
			}
		}
	}

	/**
	 * initializeViews runs last because the ids it looks up only exist once the subclass XML is
	 * loaded.
	 */
	protected void onSetupContentView(ViewGroup content) {
		loadSceneXML(getXmlResourceFileName(), content);
		applyCSS(getCSSResourceFileName(), content);

		initializeViews();
	}

	/**
	 * Shows an error dialog using a package of keyed strings
	 *
	 * @param msg
	 */
	public void showErrorAlertDialog(CharSequence... msg) {
		// Error and message dialogs are built the same way: both show a single "Ok" button, no
		// cancel button, and an optional dismiss handler.
		showErrorAlertDialog(null, msg);
	}

	/**
	 * Shows an error dialog using a package of keyed strings
	 *
	 * @param msg
	 */
	public void showErrorAlertDialog(BigFishDialogScene.DismissHandler dimissHandler, CharSequence... msg) {
		showOkCancelDialog(dimissHandler, "Ok", null, msg);
	}

	/**
	 * Shows a message dialog using a package of keyed strings
	 *
	 * @param msg
	 */
	public void showMessageAlertDialog(CharSequence... msg) {
		showMessageAlertDialog(null, msg);
	}

	/**
	 * Shows a message dialog using a package of keyed strings
	 *
	 * @param msg
	 */
	public void showMessageAlertDialog(BigFishDialogScene.DismissHandler dimissHandler, CharSequence... msg) {
		showOkCancelDialog(dimissHandler, "Ok", null, msg);
	}

	/**
	 * Records of dialogs opened by this scene that are still open. An entry is removed by the
	 * wrapper's removal runnable, and the whole list is replaced when onViewAdded rebuilds the
	 * dialogs.
	 */
	private ArrayList<DialogMeta> mDialogMetas;

	/**
	 * Shows a multiple options dialog using a package of keyed strings
	 *
	 * @param okText     text for the ok button
	 * @param cancelText text for the cancel button, null hides the button
	 * @param msg        grouping of translatable messages
	 */
	public void showOkCancelDialog(final BigFishDialogScene.DismissHandler dismissHandler, final CharSequence okText,
								   final CharSequence cancelText, final CharSequence... msg) {

		if(mDialogMetas == null) {
			mDialogMetas = new ArrayList<>();
		}

		// Recorded before the dialog is built, so the record exists for onViewAdded for as long as
		// the dialog is open.
		final DialogMeta meta = new DialogMeta(dismissHandler, okText, cancelText, msg);
		mDialogMetas.add(meta);

		Context c = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

		CharSequence[] messages = null;
		// No messages fall back to a generic text. Several messages become list items, each
		// localized and parsed as HTML. Exactly one goes into a padded, centered TextView.
		if(msg == null || msg.length <= 0) {
			messages = new CharSequence[]{"Unknown error occurred. Please contact developers."};
		} else {
			messages = msg;
		}

		if (messages.length > 1) {
			CharSequence[] translated = new CharSequence[messages.length];
			for (int i = 0; i < messages.length; i++) {
				translated[i] = Html.fromHtml(getLocalizedString(messages[i]).toString());
			}
			builder.setItems(translated, null);
		} else if (messages.length == 1) {
			final String str = messages[0].toString();
			TextView message = new TextView(c);
			// 10 dp of padding, converted by toPx; at densityDpi 320 this is 20 px.
			int padding = (int) toPx(10);
			message.setPadding(padding, padding, padding, padding);
			message.setText(Html.fromHtml(getLocalizedString(str).toString()));
			message.setGravity(Gravity.CENTER_HORIZONTAL);

			HtmlTextView.prepareTextView(message, null);

			builder.setView(message);
		}

		// Clears the busy flag before forwarding to the caller's handler, which may be null.
		BigFishDialogScene.DismissHandler wrappingHandler = new BigFishDialogScene.DismissHandler() {
			@Override
			public void onDismiss(boolean didUserTapNegative) {
				setSceneIsBusy(false);

				if(dismissHandler != null) {
					dismissHandler.onDismiss(didUserTapNegative);
				}
			}
		};

		// The removal runnable runs after the handler and drops this dialog's record, so
		// onViewAdded will not rebuild a dialog that was already closed.
		DismissHandlerWrapper wrapper = new DismissHandlerWrapper(wrappingHandler, new Runnable() {
			@Override
			public void run() {
				setSceneIsBusy(false);
				mDialogMetas.remove(meta);
			}
		});

		// Both buttons and cancellation share one wrapper. Back or an outside tap reaches onCancel
		// and is reported like the negative button. A null cancelText adds no negative button.
		builder.setPositiveButton(getLocalizedString(okText), wrapper);
		if (cancelText != null) {
			builder.setNegativeButton(getLocalizedString(cancelText), wrapper);
		}
		builder.setOnCancelListener(wrapper);

		AlertDialog dialog = builder.create();
		dialog.show();
		// The dialog is stored on its record only after show(), so onViewAdded can check whether
		// it is still showing before replacing it.
		meta.setAlertDialog(dialog);
	}

	/**
	 * Converts dp to px as dp × densityDpi / 160. For example, 10 dp at densityDpi 480 gives 30
	 * px, and at 160 it stays 10.
	 */
	public float toPx(float dp) {
		Resources r = getActivity().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float px = dp*(metrics.densityDpi/160f);
		return px;
	}

	/**
	 * Inverse of toPx: px × 160 / densityDpi, so 30 px at densityDpi 480 gives 10 dp.
	 */
	public float toDp(float px) {
		Resources r = getActivity().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float dp = px/(metrics.densityDpi/160f);
		return dp;
	}

	/**
	 * Adapts a DismissHandler to the AlertDialog button and cancel callbacks, then runs a cleanup
	 * Runnable; either part may be null.
	 */
	public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

		private final BigFishDialogScene.DismissHandler mDismissHandler;
		private final Runnable mRemoval;

		public DismissHandlerWrapper(BigFishDialogScene.DismissHandler handler, Runnable r) {
			mDismissHandler = handler;
			mRemoval = r;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(mDismissHandler != null) {
				mDismissHandler.onDismiss(which == DialogInterface.BUTTON_NEGATIVE); // If BUTTON_POSITIVE, false.
			}

			if(mRemoval != null) {
				mRemoval.run();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if(mDismissHandler != null) {
				mDismissHandler.onDismiss(true);
			}

			if(mRemoval != null) {
				mRemoval.run();
			}
		}
	}

	/**
	 * Installs a progress display that keeps one static BigFishProgressDialog. All dialog work is
	 * posted to the activity's UI thread, and callers can be on any thread.
	 */
	private void setupCustomProgressDisplay() {
		RaveProgressDisplay customProgressDisplay = new RaveProgressDisplay() {
			@Override
			public void show(final CharSequence msg, final CancelHandler callback) {

				// The lock only covers posting the Runnable; its body runs later on the UI thread.
				synchronized (_mutex) {

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// A dialog is reused only if it still has a view attached to a window;
							// otherwise a new one is made and shown below.
							boolean createNew = sDialog == null || sDialog.getView() == null || !sDialog.getView().isInWindow();

							if(createNew) {
								sDialog = new BigFishProgressDialog(getActivity());
							} else {
								sDialog.setContext(getActivity());
							}

							sDialog.setMessage(getLocalizedString(msg));
							// When the progress scene completes, the busy flag is cleared and
							// sDialog is released so the next show creates a fresh dialog.
							sDialog.setListener(new RaveSceneListener() {
								@Override
								public void onSceneComplete(boolean canceled, RaveException error) {
									synchronized (_mutex) {
										setSceneIsBusy(false);
										sDialog = null;
									}
								}
							});
							sDialog.setCallback(callback);

							// A reused dialog is already on screen, so only a newly created one is
							// shown.
							if(createNew) {
								showSceneContextDialog(sDialog);
							}
						}
					});
				}
			}

			@Override
			public void setMessage(final CharSequence msg) {

				synchronized (_mutex) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If no dialog exists when the Runnable runs, the new message is
							// dropped.
							if (sDialog != null) {
								sDialog.setMessage(getLocalizedString(msg));
							}

						}
					});
				}
			}

			@Override
			public void dismiss() {

				// Returns early while a scene has marked itself busy; dismissRaveProgressDialog
				// clears the flag before it calls dismiss, so its own call goes through.
				if (sceneIsBusy()) {
					return;
				}

				synchronized (_mutex) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sDialog != null) {
								sDialog.finish();
							}
							// sDialog is nulled even if it was already null, so the next show
							// always builds a new dialog.
							sDialog = null;
						}
					});
				}
			}
		};
		// Each scene built passes its own display, whose work runs on that scene's activity.
		MidaLor.setProgressDisplay(customProgressDisplay);
	}

	/**
	 * Both static: one busy flag and one progress dialog are shared by every scene instance.
	 */
	private static boolean sSceneIsBusy;
	private static BigFishProgressDialog sDialog;

	/**
	 * Does nothing when no progress dialog exists.
	 */
	public void updateCancelButtonVisibility(int visibility) {
		if(sDialog != null) {
			sDialog.setCancelButtonVisibility(visibility);
		}
	}

	/**
	 * Show the given scene as a centered dialog
	 */
	private void showSceneContextDialog(RaveSceneContext dialog) {
		// Wraps the given scene in a dialog-mode SceneContextView, linked both ways, and shows it
		// centered at wrap-content size.
		SceneContextView sceneContextView = new SceneContextView(getActivity());
		sceneContextView.setIsDialog(true);
		sceneContextView.setSceneContext(dialog);
		dialog.setSceneContextView(sceneContextView);

		FrameLayout.LayoutParams layoutParams = createWindowManagerLayoutParams(mActivity);

		sceneContextView.setSceneLayoutParams(layoutParams);
		sceneContextView.show();
	}

	/**
	 * Show the no internet connection dialog
	 */
	protected void showNoConnectionDialog() {
		// Passes a string key; showOkCancelDialog localizes it through getLocalizedString.
		showErrorAlertDialog("RSNoInternetConnectionErrorStr");
	}

	/**
	 * Show the No server Container error when the server is not responding
	 */
	protected void showServerUnavailableDialog() {
		showErrorAlertDialog("BFServerUnavailableStr");
	}

	/**
	 * Show the default offline dialog
	 */
	protected void showOfflineDialog() {
		// Unlike the key-based dialogs above, this message is first resolved from an Android
		// string resource.
		showErrorAlertDialog(getActivity().getString(R.string.no_connection));
	}

	/**
	 * Show this scene as a Dialog
	 */
	@Override
	public void show() {
		// Root status is decided before this scene's own view is shown, so a scene opened over
		// nothing counts as root.
		mIsRootScene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView() == null;
		SceneContextView sceneContextView = new SceneContextView(getActivity());
		sceneContextView.setSceneContext(this);
		setSceneContextView(sceneContextView);

		sceneContextView.show();
	}

	/**
	 * Binds the optional views, sets IME options, then sets each field's art and error views from
	 * the static flags. A field first resets to inactive with its errors hidden, then an active
	 * error flag or current focus overrides that.
	 */
	private void initializeViews() {

		mEmailTextField = (EditText) findViewByXMLId("login-email-field");

		mPasswordTextField = (EditText) findViewByXMLId("login-password-field");

		mInvalidEmailErrorDialog = findViewByXMLId("primary-email-error");
		mAccountValidityErrorDialog = findViewByXMLId("secondary-email-error");
		mInvalidPasswordErrorDialog = findViewByXMLId("primary-password-error");

		mClearEmailEntry = (Button) findViewByXMLId("clear-email-button");

		mClearPasswordEntry = (Button) findViewByXMLId("clear-password-button");

		if (mEmailTextField != null) {

			// Done action on the keyboard, without the fullscreen extract UI
			mEmailTextField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			if(mInvalidEmailErrorDialog != null && mAccountValidityErrorDialog != null) {
				mInvalidEmailErrorDialog.setVisibility(View.GONE);
				mAccountValidityErrorDialog.setVisibility(View.GONE);
			}

			// Primary email error wins over the secondary one; only one email error view is
			// visible at a time.
			if(sHasPrimaryEmailError && mInvalidEmailErrorDialog != null) {
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
			} else if(sHasSecondaryEmailError && mAccountValidityErrorDialog  != null) {
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
			} else if (mEmailTextField.hasFocus()) {
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}


			else {
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
		}

		if (mPasswordTextField != null) {

			// Done action on the keyboard, without the fullscreen extract UI
			mPasswordTextField.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			if(mInvalidPasswordErrorDialog != null) {
				mInvalidPasswordErrorDialog.setVisibility(View.GONE);
			}

			if(sHasPrimaryPasswordError) {
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
				mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
			} else if (mPasswordTextField.hasFocus()) {
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
				updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
			else {
				updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
			}
		}
	}

	/**
	 * Binds tap action names to handlers: going back, dismissing all scenes with flags reset,
	 * clearing each field, and moving focus to each field.
	 */
	private void addOnClickListeners() {
		addOnTapListener("handleBack", getBackButtonListener());

		addOnTapListener("dismiss", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetErrorFlags();
				dismissAll();
			}
		});

		addOnTapListener(ACTION_CLEAR_EMAIL_TEXT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEmailTextField != null) {
					mEmailTextField.setText("");
					mEmailTextField.requestFocus();
				}
			}
		});

		addOnTapListener(ACTION_CLEAR_PASSWORD_TEXT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPasswordTextField != null) {
					mPasswordTextField.setText("");
					mPasswordTextField.requestFocus();
				}
			}
		});

		addOnTapListener("requestEmailEntryFocus", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmailTextField.requestFocus();
			}
		});

		addOnTapListener("requestPasswordEntryFocus", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordTextField.requestFocus();
			}
		});
	}

	public void finishScene(boolean result) {
		finish(result);
	}

	/**
	 * Update a text field's appearance based on focus (without text) and text content
	 *
	 * @param field which field to change
	 * @param state the state of the field
	 */
	public void updateTextBoxState(int field, int state) {
		// Hides all three state images of the chosen field, then shows the one for the state.
		// Missing images are skipped, and an unknown state falls through to inactive.
		ImageView active = null;
		ImageView inactive = null;
		ImageView error = null;

		switch (field) {
			case BFG_EMAIL_TEXT_FIELD:
				inactive = (ImageView) findViewByXMLId("email-input-inactive");
				active = (ImageView) findViewByXMLId("email-input-focused");
				error = (ImageView) findViewByXMLId("email-input-error");
				break;
			case BFG_PASSWORD_TEXT_FIELD:
				inactive = (ImageView) findViewByXMLId("password-input-inactive");
				active = (ImageView) findViewByXMLId("password-input-focused");
				error = (ImageView) findViewByXMLId("password-input-error");
				break;
			default:
				return;
		}

		if (active != null) {
			active.setVisibility(View.GONE);
		}

		if (inactive != null) {
				inactive.setVisibility(View.GONE);
		}

		if(error != null) {
			error.setVisibility(View.GONE);
		}

		switch (state) {
			case BFG_EDIT_BOX_ACTIVE:
				if (active != null) {
					active.setVisibility(View.VISIBLE);
				}
				break;
			case BFG_EDIT_BOX_ERROR:
				if(error != null) {
					error.setVisibility(View.VISIBLE);
				}
				break;
			case BFG_EDIT_BOX_INACTIVE:
			default:
				if (inactive != null) {
					inactive.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * Hides every error view that exists, then clears the static flags so initializeViews will not
	 * show them again.
	 */
	private void hideErrorDialogs() {
		if(mInvalidEmailErrorDialog != null) {
			mInvalidEmailErrorDialog.setVisibility(View.GONE);
		}

		if(mAccountValidityErrorDialog != null) {
			mAccountValidityErrorDialog.setVisibility(View.GONE);
		}

		if(mInvalidPasswordErrorDialog != null) {
			mInvalidPasswordErrorDialog.setVisibility(View.GONE);
		}

		resetErrorFlags();
	}

	public void resetErrorFlags() {
		sHasPrimaryEmailError = false;
		sHasSecondaryEmailError = false;
		sHasPrimaryPasswordError = false;
	}

	/**
	 * Called on every keystroke: errors are cleared, the edited field is shown active and the
	 * other inactive. The clear button is shown only while the field has text.
	 */
	private void updateViewOnTextChanged(boolean isEmailField) {
		hideErrorDialogs();

		if (isEmailField) {
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			// Without a clear button, the clear-button update and the flag resets below are
			// skipped; hideErrorDialogs has already reset the flags.
			if (mClearEmailEntry == null) {
				return;
			}

			//Toggle clear email button on text changed
			// Hide when there is no text
			if (bfgTextUtils.isEmpty(mEmailTextField.getText().toString())) {
				mClearEmailEntry.setVisibility(View.GONE);
			} else {
				mClearEmailEntry.setVisibility(View.VISIBLE);
			}

			sHasPrimaryEmailError = false;
			sHasSecondaryEmailError = false;
		}

		else {
			updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
			updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

			if (mClearPasswordEntry == null) {
				return;
			}

			//Toggle clear password button on text changed
			// Hide when there is no text
			if (bfgTextUtils.isEmpty(mPasswordTextField.getText().toString())) {
				mClearPasswordEntry.setVisibility(View.GONE);
				// An empty password field updates the hint color; a non-empty one updates the text
				// color.
				mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_placeholder_text));
			}

			else {
				mClearPasswordEntry.setVisibility(View.VISIBLE);
				mPasswordTextField.setTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_text));
			}

			sHasPrimaryPasswordError = false;
		}
	}

	/**
	 * Receives at most one result: raiseSceneCompleteEvent and the scene listener null it after
	 * notifying.
	 */
	private BigFishSceneCompleteListener mCompletionListener;

	/**
	 * Set the completion listener for the RaveSceneContext
	 *
	 * @param completionListener Listener for the RaveSceneContext
	 */
	public void setSceneCompleteListener(BigFishSceneCompleteListener completionListener) {
		mCompletionListener = completionListener;

		// Route the Rave scene listener through raiseSceneCompleteEvent with the matching callback result
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean canceled, final RaveException error) {
				if (mCompletionListener != null) {
					try {
						final RaveCallbackResult callbackResults = canceled ? RaveCallbackResult.RESULT_CANCELED :
								(error != null ? RaveCallbackResult.RESULT_ERROR :
										RaveCallbackResult.RESULT_SUCCESSFUL);
						raiseSceneCompleteEvent(callbackResults, null, error);
					} catch (Throwable t) {
						RaveLog.e(TAG, "There was an error in the callback", t);
					}
					mCompletionListener = null;
				}

				// Runs on every completion, with or without a listener, so the cached and typed
				// password never outlive the scene.
				clearPassword();
			}
		});
	}

	/**
	 * Gets the default Scene Complete Listener to be applied to scenes.
	 * @return scene complete listener
	 */
	public BigFishSceneCompleteListener getDefaultSceneCompleteListener() {
		// Forwards non-cancel results to this scene's raiseSceneCompleteEvent, so a child scene's
		// success or error is reported through this scene's listener.
		return new BigFishSceneCompleteListener() {
			@Override
			public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData userData, RaveException error) {
				// if cancelled, we do not need to notify these callbacks
				if (result != RaveCallbackResult.RESULT_CANCELED) {
					raiseSceneCompleteEvent(result, userData, error);
				}

			}
		};

	}

	/**
	 * Order matters: the current listener is read and given to nextScene before
	 * setSceneCompleteListener(null) clears it here. Only the next scene then reports the result.
	 */
	public void disableSceneCompletionReporting(ModalWindowScene nextScene) {
		//If we have another scene that we are switching too then replace the callback with the current one so that we only have one callback
		if (nextScene != null) {
			nextScene.setSceneCompleteListener(getParentCompletionListener());
		}
		setSceneCompleteListener(null);
	}

	/**
	 * Notifies the listener at most once; it is nulled only after a normal return.
	 * callbackSceneComplete then runs whether or not a listener was set, with true only for
	 * RESULT_CANCELED.
	 */
	public void raiseSceneCompleteEvent(RaveCallbackResult result, BigFishSignUpData userData, RaveException error) {
		if (mCompletionListener != null) {
			try {
				mCompletionListener.onSceneComplete(result, userData, error);
				mCompletionListener = null;
			} catch (Throwable t) {
				RaveLog.e(TAG,
						"An error occurred inside the onSceneComplete() callback of " + mCompletionListener.getClass().getName() +
								" listening to " + this.TAG, t);

			}
		}

		callbackSceneComplete(result == RaveCallbackResult.RESULT_CANCELED);
	}

	public BigFishSceneCompleteListener getParentCompletionListener() {
		return mCompletionListener;
	}

	protected boolean sceneIsBusy() {
		return sSceneIsBusy;
	}

	/**
	 * Writes the static flag, so marking one scene busy affects progress dismissal for every
	 * scene.
	 */
	protected void setSceneIsBusy(boolean sceneIsBusy) {
		ModalWindowScene.sSceneIsBusy = sceneIsBusy;
	}

	/**
	 * Emptying the field fires the password watcher while it is attached, which also hides error
	 * views and resets the error flags.
	 */
	protected void clearPassword(){
		sCachedPassword = "";

		if(mPasswordTextField != null){
			mPasswordTextField.setText("");
		}
	}

	/**
	 * The busy flag is set before showing, so dismiss calls on the installed progress display
	 * return early until dismissRaveProgressDialog runs.
	 */
	protected void showRaveProgressDialog(String message, RaveProgressDisplay.CancelHandler callback) {
		setSceneIsBusy(true);
		MidaLor.getProgress().show(message, callback);
	}

	protected void dismissRaveProgressDialog() {
		setSceneIsBusy(false);
		MidaLor.getProgress().dismiss();
	}

	/**
	 * Keeps the last login plugin key and error for later reads through the getters below.
	 */
	protected void saveRaveInstanceState(String pluginKeyName, RaveException exception) {
		mPluginKeyNameSavedInstance = pluginKeyName;
		mExceptionSavedInstance = exception;
	}

	public String getPluginKeyNameInstance() {
		return mPluginKeyNameSavedInstance;
	}

	public RaveException getExceptionInstance() {
		return mExceptionSavedInstance;
	}

	/**
	 * Looks exactly two levels down the cause chain. For example, Exception(cause: X(cause:
	 * RaveAlreadyAuthenticatedException)) gives true, while a RaveAlreadyAuthenticatedException as
	 * the direct cause gives false.
	 */
	protected boolean isRaveAlreadyAuthenticatedCause(Exception e) {
		Throwable cause = e.getCause();

		//If this is null then it's definitely not Rave Have already authenticated exception
		if (cause == null) {
			return false;
		}

		// Without a nested cause it cannot be the already authenticated exception
		if (cause.getCause() == null) {
			return false;
		}

		//return true only if that cause is an instance of Rave Already Authenticated Exception
		return cause.getCause() instanceof RaveAlreadyAuthenticatedException ? true : false;
	}

	/**
	 * Starts a login with the named connect plugin and reports through listener. A null context or
	 * empty name only logs, and the listener is not called. Without network the listener gets a
	 * RaveNoNetworkException. A missing plugin shows a generic error dialog without calling the
	 * listener. Caught exceptions are turned into a RaveException for the listener.
	 */
	protected void onThirdPartyWidgetClicked(final Context context, final String name, final RaveCompletionListener listener) {

		if (context == null) {
			bfgLog.e(TAG, "Unable to setup " + name + " widget. Null context found.");
			return;
		}

		if (bfgTextUtils.isEmpty(name)) {
			bfgLog.e(TAG, "Unable to setup Third Party widget. Null or empty plugin key name found.");
			return;
		}

		if (MidaLor.isNetworkAvailable()) {

			try {
				RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(name);

				if (plugin != null) {

					// The plugin lookup only confirms the name is known; login goes through the
					// authentication manager by name, and its result is passed on unchanged.
					MidaLor.authenticationManager.loginWith(name, new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException e) {
							if (listener != null) {
								listener.onComplete(e);
							}
						}
					});
				} else {
					bfgLog.e(TAG, "RaveConnectPluginException: Unable to authenticate user using " + name + ". Plugin not found.");
					showErrorAlertDialog(getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
				}
			} catch (RaveAlreadyAuthenticatedException exception) {
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Invalid attempt to login user using " + name + ". User is already logged in.");

				if (listener != null) {
					listener.onComplete(new RaveException(new RaveAlreadyAuthenticatedException()));
				}
			} catch (Exception exception) {
				// Other exceptions are mapped in order: an already-authenticated exception two
				// causes deep, then the exception's own message with its cause wrapped, then the
				// generic message.
				final boolean isRegistered = isRaveAlreadyAuthenticatedCause(exception);

				String message = BFG_GENERIC_AUTH_EXCEPTION_MESSAGE;
				RaveException raveException;

				if (isRegistered) {
					message = "RaveAlreadyAuthenticatedException: Invalid attempt to login user using " + name + ". User is already logged in.";

					raveException = new RaveException(new RaveAlreadyAuthenticatedException());

				} else if (!bfgTextUtils.isEmpty(exception.getMessage())) {
					message = exception.getMessage();
					raveException = new RaveException(exception.getCause());
				} else {
					raveException = new RaveException(BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
				}

				bfgLog.e(TAG, message);

				if (listener != null) {
					listener.onComplete(raveException);
				}

			}

		} else {
			RaveLog.e(TAG, "Unable to launch Third Party widget. Device has no internet connection");

			if (listener != null) {
				listener.onComplete(new RaveNoNetworkException("net::ERR_INTERNET_DISCONNECTED"));
			}
		}
	}


	/**
	 * True only when a "Google" connect plugin exists, its service is available, and Google login
	 * is enabled in bfgRave.
	 */
	protected boolean hasEnabledGoogleLogin() {
		RaveConnectPlugin googleConnectPlugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google");

		if (googleConnectPlugin != null && googleConnectPlugin.isServiceAvailable()) {
			return bfgRave.sharedInstance().getGoogleLoginEnabled();
		}

		return false;
	}

}
