package co.midalor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.internal.core.RaveContactsManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveLeaderboardsManagerImpl;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;
import co.midalor.sdk.internal.net.NetworkUtils;
import co.midalor.sdk.internal.service.ConfigAlarmServiceController;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.util.logger.RaveLog;

import java.io.InputStream;
import java.util.Locale;

/**
 * The social SDK's entry point: initialise it once with the app's config, then reach its managers
 * through the static fields.
 */
public class MidaLor {

	private static final String TAG = "MidaLor";

	public static RaveAuthenticationManager authenticationManager;
	public static RaveUsersManager usersManager;
	public static RaveContactsManager contactsManager;
	public static RaveLeaderboardsManager leaderboardsManager;
	public static RaveAppDataKeysManager appDataKeysManager;

	private static RaveProgressDisplay progressDisplay;
	private static BroadcastReceiver skinReceiver;
	private static Context skinReceiverContext;
	private static boolean configUpdatesStarted;

	private MidaLor() { }

	public static RaveSystemManager getManager() {
		return RaveSystemManager.getInstance();
	}

	/**
	 * Initialises the SDK from a JSON config stream (settings keyed as in RaveSettings), opens its
	 * database and starts a session (a guest session when
	 * AutoGuestLogin is on). The listener is told on the main thread when the session is ready
	 * or has failed; a bad setting fails at once.
	 */
	public static void initializeRaveWithConfig(Context context, InputStream config, final RaveCompletionListener listener) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (RaveSystemManager.isInitializedInternal()) {
			RaveLog.w(TAG, "MidaLor is already initialized");
			callSafely(listener, null);
			return;
		}
		try {
			getManager().init(appContext, config);
		} catch (Exception e) {
			RaveLog.e(TAG, "MidaLor failed to initialize: " + e.getMessage(), e);
			callSafely(listener, e instanceof RaveException ? (RaveException) e : new RaveException(e));
			return;
		}

		registerSkinDownloadReceiver(appContext);

		// The scene pack makes the manager first, to register its plugins and policies on it.
		RaveAuthenticationManagerImpl auth = authenticationManager instanceof RaveAuthenticationManagerImpl
				? (RaveAuthenticationManagerImpl) authenticationManager : new RaveAuthenticationManagerImpl(appContext);
		authenticationManager = auth;
		usersManager = new RaveUsersManagerImpl(appContext);
		createFeatureManagers(appContext);
		RaveSystemManager.setIsInitializedInternal(true);

		auth.startSession(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					RaveLog.e(TAG, "No session at start: " + exception.getMessage());
				}
				startConfigUpdates(appContext);
				callSafely(listener, exception);
			}
		});
	}

	/**
	 * A downloaded skin (GGSkinDownloader's broadcast) goes to RaveSkinUnzippingService, which
	 * unzips it into the skin directory.
	 */
	private static void registerSkinDownloadReceiver(Context context) {
		if (skinReceiver != null && skinReceiverContext == context.getApplicationContext()) {
			return;
		}
		skinReceiverContext = context.getApplicationContext();
		skinReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent unzip = new Intent().setClassName(context, "co.midalor.sdk.service.RaveSkinUnzippingService");
				unzip.putExtras(intent);
				context.startService(unzip);
			}
		};
		ContextCompat.registerReceiver(context, skinReceiver, new IntentFilter(Constants.SKIN_DOWNLOAD_COMPLETE_BROADCAST_ACTION),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/** Fetches the app's configuration now and every ConfigUpdateInterval seconds (0: never). */
	private static void startConfigUpdates(Context context) {
		if (RaveSettings.getAsInteger(RaveSettings.General.ConfigUpdateInterval) <= 0 || configUpdatesStarted) {
			return;
		}
		try {
			ConfigAlarmServiceController controller = ConfigAlarmServiceController.getInstance();
			controller.initService(context, getManager().getMediator(), getManager().getConfigManager());
			controller.startAlarmService(context);
			configUpdatesStarted = true;
		} catch (Exception e) {
			RaveLog.e(TAG, "Config updates not started", e);
		}
	}

	/** The managers of leaderboards, app data keys and contacts. */
	private static void createFeatureManagers(Context context) {
		leaderboardsManager = new RaveLeaderboardsManagerImpl(context);
		appDataKeysManager = new RaveAppDataKeysManagerImpl(context);
		contactsManager = new RaveContactsManagerImpl(context);
	}


	public static boolean isInitialized() {
		return RaveSystemManager.isInitializedInternal();
	}

	public static void onStart(Activity activity) {
		getManager().onStart(activity);
	}

	public static void onStop() {
		getManager().onStop(null);
	}

	public static void onStop(Activity activity) {
		getManager().onStop(activity);
	}

	public static boolean isNetworkAvailable() {
		Context context = isInitialized() ? getManager().getApplicationContext() : null;
		return context != null && NetworkUtils.isNetworkConnected(context);
	}

	/** Offline mode: the SDK runs from its local cache because it has no server session. */
	public static boolean isOfflineMode() {
		return isInitialized() && ((RaveCoreAuthentication) authenticationManager).getSessionID() == null;
	}

	public static boolean isAuthenticated() {
		return isInitialized() && authenticationManager.isAuthenticated() && !isLoggedInAsGuest();
	}

	/** Logged in: there is a current user, a guest or not. */
	public static boolean isLoggedIn() {
		return getCurrentUser() != null;
	}

	public static boolean isLoggedInAsGuest() {
		RaveUser user = getCurrentUser();
		return user != null && user.isGuest();
	}

	/** The device's language and region. */
	public static RaveLocale getLocale() {
		return new RaveLocale(Locale.getDefault());
	}

	public static RaveUser getCurrentUser() {
		return isInitialized() ? usersManager.getCurrent() : null;
	}

	public static boolean isPluginReady(String keyName) {
		return isInitialized() && authenticationManager.lastKnownReadinessOf(keyName);
	}

	public static void loginWith(String pluginKeyName, RaveCompletionListener listener) throws RaveAlreadyAuthenticatedException {
		authenticationManager.loginWith(pluginKeyName, listener);
	}

	public static void connectTo(String pluginKeyName, RaveCompletionListener listener) {
		authenticationManager.connectTo(pluginKeyName, null, listener);
	}

	public static void logOut() {
		logOut(null);
	}

	public static void logOut(RaveCompletionListener listener) {
		authenticationManager.logOut(listener);
	}

	/** Registers a scene XML tag and the builder of its views. */
	public static void addCustomViewBuilder(String tag, Class<? extends IXMLSceneConcreteViewBuilder> builderClass) {
		LayoutFactory.addCustomViewBuilder(tag, builderClass);
	}

	/** Registers a scene XML attribute and the class that applies it. */
	public static void addCustomViewAttribute(String name, Class<? extends IXMLSceneAttribute> attributeClass) {
		LayoutFactory.addCustomViewAttribute(name, attributeClass);
	}

	/** What shows the SDK's progress: the app's own display, or a progress dialog on the current activity. */
	public static RaveProgressDisplay getProgress() {
		if (progressDisplay == null) {
			progressDisplay = new DialogProgressDisplay();
		}
		return progressDisplay;
	}

	public static void setProgressDisplay(RaveProgressDisplay display) {
		progressDisplay = display;
	}

	/** The default progress display: a progress dialog on the current activity, if there is one. */
	private static class DialogProgressDisplay implements RaveProgressDisplay {
		private ProgressDialog dialog;

		@Override
		public void show(final CharSequence message, final CancelHandler cancelHandler) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = getManager().getCurrentActivity();
					if (activity == null) {
						return;
					}
					if (dialog != null) {
						dialog.dismiss();
					}
					dialog = new ProgressDialog(activity);
					dialog.setMessage(message);
					dialog.setCancelable(cancelHandler != null);
					if (cancelHandler != null) {
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								cancelHandler.onCancel();
							}
						});
					}
					dialog.show();
				}
			});
		}

		@Override
		public void setMessage(final CharSequence message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.setMessage(message);
					}
				}
			});
		}

		@Override
		public void dismiss() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}

	/** Runs the work on the main thread (at once when called there). */
	public static void runOnUiThread(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
		} else {
			new Handler(Looper.getMainLooper()).post(work);
		}
	}

	private static void callSafely(RaveCompletionListener listener, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(exception);
			} catch (Throwable t) {
				RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
}
