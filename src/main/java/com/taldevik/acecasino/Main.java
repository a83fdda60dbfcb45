/*
 * Hosts the game's single activity: it shows a scaled loading screen, creates a fixed set of
 * native plugins keyed by tag, and forwards each lifecycle, activity-result, permission and
 * new-intent callback to every one of them. Startup runs off the UI thread: a worker in onCreate
 * installs the TLS provider, reads the advertising ID and waits briefly for a Rave ID, then calls
 * login. login fetches the server config, downloads and unzips the core script bundle into the
 * files directory, waits until every plugin releases its login block, posts device details to the
 * character server and finally runs main.js on the GL thread. Any network or bundle failure ends
 * in a non-cancelable retry dialog that restarts the engine and calls login again, while
 * admin-screen options held in mAdminParams can redirect the server, lock the bundle or force a
 * launch action.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.appsflyer.AppsFlyerLib;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgGdpr.bfgGameManagedPolicy;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.deeplinking.bfgDeepLinkListener;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.telvator.cobra.StoredValue;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.security.ProviderInstaller;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements bfgDeepLinkListener so deep links registered in onCreate arrive through
 * onDeepLinkReceived.
 */
public class Main extends Cocos2dxActivity implements bfgDeepLinkListener {
	private static final String TAG = "Main";
	/**
	 * Fetched on every login by getServerAddress; its "casino" object becomes mServerData and,
	 * unless an admin server was chosen, supplies the host for mAppBaseURL.
	 */
	private static final String SERVER_JSON_URL = "https://start.prod.infra.franchise.madness.games/casino.json";
	private static final String SERVER_ADMIN_JSON_URL = "https://start.prod.infra.franchise.madness.games/casinoadmin.json";
	/**
	 * Used when the admin params carry no serverAddr, and also the marker getServerAddress
	 * compares against to decide whether the fetched host may replace it.
	 */
	private static final String DEFAULT_SERVER_URL = "casino.telvator.com";
	/**
	 * Fallback when the login response has no launchAction of its own.
	 */
	private static final String DEFAULT_LAUNCH_ACTION = "launchLobby";
	private static final String DEFAULT_BACK_BUTTON_MESSAGE = "Press 'Back' again to exit...";
	private static final String DEFAULT_NO_INTERNET_MESSAGE = "Please check your internet connection and then tap 'Retry'!";
	/**
	 * Path segment appended to mAppBaseURL; with private ID 31 the login URL ends in
	 * "/slots/characters/tryLogin/new.31".
	 */
	private static final String URL_CHARACTERS_LOGIN = "/characters/tryLogin/";
	/**
	 * Followed by the installed bundle version and mComboID, each separated by a slash.
	 */
	private static final String URL_SAKIT_CORE_BUNDLE = "/assets/getLatestSAKitCoreBundle/";

	// Reports zip extraction progress as a percentage
	private abstract class ZipProgressHandler {
		/**
		 * Running sum of the amounts passed to increment; with readZIP these are compressed entry
		 * sizes.
		 */
		private float mCurrent = 0;
		/**
		 * Denominator of the percentage; loadCoreBundle passes the HTTP content length.
		 */
		private float mTotal;

		private ZipProgressHandler(float total) {
			mTotal = total;
		}

		private void increment(float amount) {
			mCurrent += amount;
			// For example a total of 4000 and a running sum of 1000 give (1000 / 4000) * 100 = 25;
			// using floats keeps the division from truncating to 0 before the multiply.
			int percent = (int) ((mCurrent / mTotal) * 100);
			update(percent);
		}

		public abstract void update(int percent);
	}

	/**
	 * Built once by initLoadingScreen around the background and spinner, then added to and removed
	 * from mFrameLayout by showLoadingScreen and hideLoadingScreen.
	 */
	private FrameLayout mLoadingScreen = null;
	/**
	 * Not attached at creation; updateLoadingProgress adds it on the first progress report and
	 * hideLoadingScreen removes it when fade-out starts.
	 */
	private ProgressBar mProgressBar = null;
	/**
	 * Written by the bfgRave ready callback; login sends whatever it holds, which is null if the
	 * three-second wait ran out first.
	 */
	private String mRaveID = null;
	/**
	 * Filled by the onCreate worker thread before that same thread calls login, so the login
	 * payload sees the result or null.
	 */
	private String mAdvertisingID = null;
	private boolean mLimitAdTracking = false;
	/**
	 * Keeps concurrent failures from opening more than one retry dialog; cleared only by the Retry
	 * button.
	 */
	private boolean mDialogIsShowing = false;
	/**
	 * Set at the end of onCreate; onDestroy terminates the process only when it is true, so an
	 * early return from onCreate leaves it false.
	 */
	private boolean mGameIsRunning = false;

	/**
	 * Returns the server config object last parsed by getServerAddress, which is an empty
	 * JSONObject until a fetch succeeds.
	 */
	public static JSONObject getServerData() {
		return mServerData;
	}

	/**
	 * Time in milliseconds of the press that showed the exit toast; starting at zero makes the
	 * first press always show the toast.
	 */
	private long mLastOnBackPress = 0;
	private PluginUtil mPluginUtil = null;
	private ImageView mBackground = null;
	/**
	 * True from onSaveInstanceState until the next onResume; back presses are ignored while it is
	 * set.
	 */
	private boolean onSaveInstanceStateCalled = false;
	/**
	 * Admin-screen options, filled in onCreate before the login thread starts and read by that
	 * thread and by loadCoreBundle.
	 */
	protected JSONObject mAdminParams = new JSONObject();
	/**
	 * Static so getServerData can reach it without an activity instance.
	 */
	protected static JSONObject mServerData = new JSONObject();
	/**
	 * Built by login as "characterID.privateID.sessionID" and appended to the core bundle URL.
	 */
	protected String mComboID = null;
	protected String mServerURL = null;
	protected String mAppBaseURL = null;
	/**
	 * Launch choice after login merges the server values with any overrides; also passed to the
	 * retry dialog when the server or bundle fetch fails.
	 */
	protected String mLaunchAction = null;
	protected JSONObject mLaunchData = null;
	/**
	 * Reset to null at the start of each login so the catch block can tell whether a response was
	 * parsed.
	 */
	protected JSONObject mLoginResponse = null;

	/**
	 * Keyed by plugin tag; PluginUtil looks plugins up here through getPlugin, and waitForPlugins
	 * compares its count against this map's size.
	 */
	private HashMap<String, NativePlugin> mPlugins = new HashMap<String, NativePlugin>();

	/**
	 * Empty override, so the base activity's hideVirtualButton step does nothing here.
	 */
	@Override
	protected void hideVirtualButton() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Timber.d("onCreate() casinoGoogleArm64v8a release 17.0.4");
		SplashScreen.installSplashScreen(this);

		super.onCreate(savedInstanceState);
		// If the base onCreate left mFrameLayout null, all SDK, plugin and login setup is skipped
		// and mGameIsRunning stays false, so onDestroy will not terminate the process.
		if (mFrameLayout == null) return;
		NewRelic.withApplicationToken(PluginUtil.getNewRelicApiKey()).withApplicationBuild("com.taldevik.acecasino").start(CasinoApplication.getApplication());

		PluginUtil.init(Main.this);

		// The loading screen must exist before showLoadingScreen, whose posted runnable reads
		// mLoadingScreen.
		initLoadingScreen();
		showLoadingScreen();

		// Pass in the context to bfgManager.initialize so the SDK can initialize itself
		bfgGameReporting.sharedInstance().setDeepLinkListener(this);

		bfgManager.initializeWithActivity(this, savedInstanceState);

		// Call bfgManager.activityCreated
		bfgManager.activityCreated(this);

		// Latch with an empty body: running it only marks the task done, so the worker thread's
		// get() returns once the Rave ID has been stored.
		final FutureTask rave = new FutureTask<Void>(
				new Runnable() {
					public void run() {
					}
				}, null);
		bfgRave.sharedInstance().listenForRaveReady(
				new bfgRave.RaveReadyListener() {
					@Override
					public void onComplete(String result) {
						mRaveID = result;
						rave.run();
					}
				}
		);

		// Plugins are created before the login thread starts, since waitForPlugins and login
		// iterate mPlugins.
		createPlugins();

		// Gives StoredValue a way to reach this activity on demand.
		new StoredValue(new StoredValue.ActivityInterface() {
			@Override
			public Activity get() {
				return Main.this;
			}
		});

		// The admin screen starts Main with its options; they must be in mAdminParams before the
		// login thread below reads them.
		if (getIntent().hasExtra(AdminScreenActivity.BOOLEAN_OPTIONS)) {
			processAdminScreenOptions(getIntent());
		}

		// One worker thread runs the slow steps in order and then calls login, so the advertising
		// and Rave values are set or given up on before the login payload reads them.
		new Thread(new Runnable() {
			public void run() {
				//
				// Patch to secure TLS calls
				try {
					ProviderInstaller.installIfNeeded(getContext());
				} catch (Exception e) {
					Timber.e("onCreate() " + e);
					PluginUtil.recordException(e);
				}

				//
				// Advertising ID stuff
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
					mAdvertisingID = adInfo.getId();
					mLimitAdTracking = adInfo.isLimitAdTrackingEnabled();
				}
				catch (Exception e) {
					Timber.e(e,"onCreate()");
					PluginUtil.recordException(e);
				}

				//
				// Wait up to 3 seconds for RAVE data
				try
				{
					// After three seconds get() throws a TimeoutException, which is caught so
					// login continues with mRaveID still null.
					rave.get(3, TimeUnit.SECONDS);
				}
				catch (Exception e) {
					Timber.e("onCreate() " + e);
					PluginUtil.recordException(e);
				}

				// Without an admin serverAddr this is DEFAULT_SERVER_URL, which later lets
				// getServerAddress swap in the host from the server config.
				mServerURL = mAdminParams.optString("serverAddr", DEFAULT_SERVER_URL);
				mAppBaseURL = "https://" + mServerURL + "/slots";

				// Passes the admin overrides, or null for both so the server's launchAction and
				// launchData are used.
				login(mAdminParams.optString("launchAction", null), mAdminParams.optJSONObject("launchData"));
			}
		}).start();

		mGameIsRunning = true;

		try {
			PluginUtil.log("Main.onCreate");
		} catch (Exception e) {
			PluginUtil.notify(e.toString());
		}
	}

	protected void onStart() {
		Timber.d("onStart()");
		super.onStart();

		PluginUtil.log("Main.onStart");

		bfgManager.start(this);
		for (NativePlugin plugin : mPlugins.values()) {
			plugin.onStart();
		}
	}

	protected void onResume() {
		onSaveInstanceStateCalled = false;
		Timber.d("onResume()");

		super.onResume();

		PluginUtil.log("Main.onResume");

		// Call bfgManager.resume
		bfgManager.resume(this);
		SAFirebaseMessagingService.onResume();
		for (NativePlugin plugin : mPlugins.values()) {
			plugin.onResume();
		}
	}

	protected void onPause() {
		Timber.d("onPause()");
		super.onPause();

		PluginUtil.log("Main.onPause");

		// Call bfgManager.pause
		bfgManager.pause(this);
		SAFirebaseMessagingService.onPause();
		for (NativePlugin plugin : mPlugins.values()) {
			plugin.onPause();
		}
	}

	@Override
	protected void onStop() {
		Timber.d("onStop()");
		super.onStop();

		PluginUtil.log("Main.onStop");

		bfgManager.stop(this);
		for (NativePlugin plugin : mPlugins.values()) {
			plugin.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		Timber.d("onDestroy()");

		super.onDestroy();

		PluginUtil.log("Main.onDestroy");

		for (NativePlugin plugin : mPlugins.values()) {
			plugin.onDestroy();
		}
		// Call bfgManager.activityFinished.
		bfgManager.activityFinished(this);

		// Ends the whole process instead of leaving the native engine running after this activity
		// is gone.
		if (mGameIsRunning) {
			PluginUtil.log("Main.onDestroy() terminateProcess");
			Cocos2dxHelper.terminateProcess();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Timber.d("onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode + " intent: " + ((data == null) ? "null" : data.toString()));

		super.onActivityResult(requestCode, resultCode, data);

		// Each plugin receives every result regardless of requestCode, so matching codes is left
		// to the plugins.
		for (NativePlugin plugin : mPlugins.values())
			plugin.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (NativePlugin plugin : mPlugins.values())
			plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (NativePlugin plugin : mPlugins.values())
			plugin.onNewIntent(intent);
	}

	//
	// bfgDeepLinkListener
	public void onDeepLinkReceived(final String deepLink, final Map<String, String> conversionData, final String error) {
		// A null deepLink or error leaves that key out, since JSONObject.put removes the key when
		// given null.
		final JSONObject json = new JSONObject();
		try {
			json.put("deepLink", deepLink);
			// An attribution failure comes with no conversion data: the game gets its error alone.
			json.put("conversionData", conversionData == null ? null : new JSONObject(conversionData));
			json.put("error", error);
			BigFishSDKPlugin.handleDeepLink(json, this);
		} catch (JSONException e) {
			Timber.tag("onDeepLinkReceived()").e(e);
			PluginUtil.recordException(e);
		}
	}

	//
	// onBackPressed will callback when the user clicks the phone's hardware or software back button.
	@Override
	public void onBackPressed() {
		// Back is ignored once state is saved or while finishing or destroyed; isDestroyed exists
		// only from API 17, so older versions skip that check.
		if (!onSaveInstanceStateCalled && !isFinishing() && (Build.VERSION.SDK_INT < 17 || !isDestroyed())) {
			long currentTime = System.currentTimeMillis();
			// Two presses within 3.5 s exit: a press at 10000 ms shows the toast and records
			// 10000; one at 12000 ms (2000 ≤ 3500) calls super, while one at 14000 ms (4000 >
			// 3500) shows the toast again.
			if (currentTime - mLastOnBackPress > 3500) {
				Toast.makeText(getBaseContext(), DEFAULT_BACK_BUTTON_MESSAGE, Toast.LENGTH_LONG).show();
				mLastOnBackPress = currentTime;
			} else {
				PluginUtil.log("onBackPressed()");
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		onSaveInstanceStateCalled = true;
		super.onSaveInstanceState(outState);
	}

	//
	// LOADING STUFF
	//
	private void initLoadingScreen() {

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Everything is sized against a 1136-pixel-high design; a 2272-pixel-high screen gives a
		// ratio of 2.0, so the background is 1800×2272, the spinner 1280 with a −240 margin, and
		// the bar 544×48 placed 40 px from the bottom.
		float screenHeightVsStandardRatio = (float) metrics.heightPixels / 1136.0f;

		final int bgWidth = Math.round(900 * screenHeightVsStandardRatio);
		final int bgHeight = Math.round(1136 * screenHeightVsStandardRatio);
		final int spinnerSize = Math.round(640f * screenHeightVsStandardRatio);
		// Negative bottom margin lets the spinner extend below the container's bottom edge.
		final int spinnerYOffset = Math.round(-120f * screenHeightVsStandardRatio);
		final int progWidth = Math.round(272 * screenHeightVsStandardRatio);
		final int progHeight = Math.round(24 * screenHeightVsStandardRatio);
		final int progYOffset = Math.round(20 * screenHeightVsStandardRatio);

		mBackground = new ImageView(this);
		mBackground.setLayoutParams(new FrameLayout.LayoutParams(bgWidth, bgHeight));
		// From Android 12 the splash goes in as a fit-centred image source; older versions set it
		// as the view background, and updateLoadingScreen mirrors this split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mBackground.setImageResource(R.mipmap.splash);
		}
		else {
			mBackground.setBackgroundResource(R.drawable.splashscreen);
		}

		ImageView ringSpinner = new ImageView(this);
		ringSpinner.setLayoutParams(new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.RIGHT | Gravity.BOTTOM));
		((FrameLayout.LayoutParams) ringSpinner.getLayoutParams()).setMargins(0, 0, 0, spinnerYOffset);
		ringSpinner.setImageResource(R.drawable.loading);
		((AnimationDrawable) ringSpinner.getDrawable()).start();

		mLoadingScreen = new FrameLayout(this);
		mLoadingScreen.setLayoutParams(new FrameLayout.LayoutParams(bgWidth, bgHeight, Gravity.CENTER));
		mLoadingScreen.addView(mBackground);
		mLoadingScreen.addView(ringSpinner);

		// The bar is not added to mLoadingScreen here; updateLoadingProgress attaches it on the
		// first progress report.
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(progWidth, progHeight, Gravity.CENTER | Gravity.BOTTOM));
		((FrameLayout.LayoutParams) mProgressBar.getLayoutParams()).setMargins(0, 0, 0, progYOffset);
		mProgressBar.setBackgroundResource(R.drawable.loadingbarbg);
		// ClipDrawable reveals the fill from the left in proportion to the bar's progress level.
		mProgressBar.setProgressDrawable(new ClipDrawable(getResources().getDrawable(R.drawable.loadingbarfill), Gravity.LEFT, ClipDrawable.HORIZONTAL));
	}

	protected void updateLoadingScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The image comes from the bundle unzipped into the files directory;
				// createFromPath returns null when the file is missing or cannot be decoded,
				// leaving the splash unchanged.
				String imageFile = getFilesDir().getPath() + "/SAResources/Art/LoadingScreens/loadingbg-casino.jpg";
				Drawable image = Drawable.createFromPath(imageFile);
				if (image != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						mBackground.setImageDrawable(image);
					}
					else {
						mBackground.setBackground(image);
					}
				}
			}
		});
	}

	protected void showLoadingScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The parent check keeps a repeated call, such as from the Retry button, from
				// adding the view twice.
				if (mLoadingScreen.getParent() == null) {
					mFrameLayout.addView(mLoadingScreen);
					AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setDuration(1000);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {}
						public void onAnimationEnd(Animation anim) {
							// Once the loading screen is opaque the window background is no longer
							// visible, so it is dropped.
							getWindow().setBackgroundDrawable(null);
						}
						public void onAnimationRepeat(Animation anim) {}
					});
					mLoadingScreen.startAnimation(fadeIn);
				}
			}
		});
	}

	protected void hideLoadingScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(1000);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation anim) {
						// The bar goes at the start of fade-out so the next showLoadingScreen
						// starts without it until progress is reported again.
						mLoadingScreen.removeView(mProgressBar);
					}
					public void onAnimationEnd(Animation anim) {
						// After removal mLoadingScreen has no parent again, which lets a later
						// showLoadingScreen add it back.
						mFrameLayout.removeView(mLoadingScreen);
					}
					public void onAnimationRepeat(Animation anim) {}
				});
				mLoadingScreen.startAnimation(fadeOut);
			}
		});
	}

	protected void updateLoadingProgress(final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressBar.getParent() == null) {
					mLoadingScreen.addView(mProgressBar);
				}
				mProgressBar.setProgress(percent);
			}
		});
	}

	//
	// PLUGINS
	//
	private void createPlugins() {
		// Gives PluginUtil access to this activity and to plugins by the same tags used in the
		// puts below.
		mPluginUtil = new PluginUtil(new PluginUtil.PluginProtocol() {
			public Cocos2dxActivity getActivity() {
				return Main.this;
			}
			public NativePlugin getPlugin(String tag) {
				return mPlugins.get(tag);
			}
		});

		mPlugins.put("Leanplum", new LeanplumPlugin(Main.this));
		mPlugins.put("Firebase", new FirebasePlugin(Main.this));
		mPlugins.put("BigFishSDK", new BigFishSDKPlugin(Main.this));
		mPlugins.put("CameraPhotoAlbum", new CameraPhotoAlbumPlugin(Main.this));
		mPlugins.put("Loader", new CocosLoaderPlugin(Main.this));
		mPlugins.put("Crashlytics", new CrashlyticsPlugin(Main.this));
		mPlugins.put("Facebook", new FacebookPlugin(Main.this));
		mPlugins.put("General", new GeneralUtilsPlugin(Main.this));
		mPlugins.put("Purchasing", new InAppPurchasePlugin(Main.this));
		mPlugins.put("LocalNotif", new LocalNotifPlugin(Main.this));
		mPlugins.put("PushNotification", new PushNotificationPlugin(Main.this));
		mPlugins.put("Share", new SharePlugin(Main.this));
		mPlugins.put("Supersonic", new SupersonicPlugin(Main.this));
		mPlugins.put("GooglePlayServices", new CasinoGooglePlayServicesPlugin(Main.this));
		// onCreate runs only after every plugin is in the map, so each plugin's onCreate can
		// already find the others through getPlugin.
		for (NativePlugin plugin : mPlugins.values())
			plugin.onCreate();
	}

	/**
	 * Each plugin gets a release runnable; the callback runs on whichever thread brings the count
	 * up to mPlugins.size(), so with the fourteen plugins above the fourteenth release continues
	 * the login, and a plugin that never calls back stops it.
	 */
	private void waitForPlugins(final Runnable callback) {
		final AtomicInteger pluginsComplete = new AtomicInteger();
		for (NativePlugin plugin : mPlugins.values()) {
			plugin.blockLogin(new Runnable() {
				public void run() {
					// Only invoke the callback once the count of plugins that called back
					// reaches the number of plugins.
					if (pluginsComplete.incrementAndGet() == mPlugins.size())
						callback.run();
				}
			});
		}
	}

	//
	// LOGIN STUFF
	//
	private void getServerAddress(final Runnable success, final Runnable fail) {
		new Thread(new Runnable() {
			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					// Each call opens a fresh connection on its own thread, with a 2 s connect and
					// 10 s read timeout.
					urlConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(new URL(SERVER_JSON_URL).openConnection());
					urlConnection.setConnectTimeout(2000);
					urlConnection.setReadTimeout(10000);

					String jsonString = "";
					StringBuilder buffer = new StringBuilder();
					final BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
					while ((jsonString = in.readLine()) != null) {
						buffer.append(jsonString);
					}
					in.close();

					JSONObject serverAddress = new JSONObject(buffer.toString());
					// getJSONObject throws when the "casino" key is missing, which leads to fail.
					mServerData = serverAddress.getJSONObject("Casino".toLowerCase());
					// Only the default server is replaced by the fetched host; an admin-chosen
					// address is kept as it is.
					if (mServerURL.equals(DEFAULT_SERVER_URL)) {
						mAppBaseURL = "https://" + mServerData.getString("host") + "/slots";
					}
					Timber.d("getServerAddress() New URL is " + mAppBaseURL);
					// success runs on this worker thread, so loadCoreBundle is started from here.
					success.run();
				} catch (Exception e) {
					Timber.e("getServerAddress() " + "in json exception:" + e.toString());
					PluginUtil.recordException(e);
					fail.run();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Runs the chain server config, core bundle, plugin wait, login POST, main.js; the two
	 * parameters are overrides that are passed on unchanged to any retry.
	 */
	protected void login(final String launchAction_o, final JSONObject launchData_o) {
		Timber.d("login() launchAction: " + ((launchAction_o == null) ? "null" : launchAction_o) + " launchData: " + ((launchData_o == null) ? "null" : launchData_o.toString()));
		mLoginResponse = null;

		// Executed only after the core bundle has loaded, so the downloaded loading image and
		// main.js are on disk.
		final Runnable run = new Runnable() {
			public void run() {
				updateLoadingScreen();
				waitForPlugins(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
							public void run() {
								HttpsURLConnection urlConnection = null;
								String response = null;
								try {
									// Build URL
									String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
									MessageDigest md = MessageDigest.getInstance("MD5");
									byte[] bytes = md.digest((androidID + " " + androidID + "2222").getBytes("UTF-8"));
									BigInteger bigInt = new BigInteger(bytesToHex(bytes).substring(0, 8), 16);
									URL newURL = new URL(mAppBaseURL + URL_CHARACTERS_LOGIN + "new." + bigInt);
									Timber.d("login() url: " + newURL.toString());

									// Open connection
									urlConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(newURL.openConnection());
									urlConnection.setConnectTimeout(2000);
									urlConnection.setReadTimeout(10000);

									// Tell the character site we are an SAKit game
									urlConnection.setDoOutput(true);
									// Posted as the form field "data" by writePOST; the currency,
									// country and IAP type values are Base64.DEFAULT-encoded,
									// which adds a trailing newline to each.
									JSONObject launchState = new JSONObject();
									launchState.put("SAKit", true);
									launchState.put("characterID", "new");
									launchState.put("privateID", bigInt);
									launchState.put("udid", androidID);
									launchState.put("handle", "NewPlayer");
									launchState.put("device", "Android");
									launchState.put("appVersion", "17.0.4");
									launchState.put("appName", "Casino");
									launchState.put("model", Build.MODEL);
									launchState.put("osVersion", "Android " + Build.VERSION.RELEASE);
									launchState.put("deviceWidth", getResources().getDisplayMetrics().widthPixels);
									launchState.put("deviceHeight", getResources().getDisplayMetrics().heightPixels);
									launchState.put("locale", Locale.getDefault().toString());
									launchState.put("currency", Base64.encodeToString(Currency.getInstance(Locale.getDefault()).getCurrencyCode().getBytes("UTF-8"), Base64.DEFAULT));
									launchState.put("countryCode", Base64.encodeToString(Locale.getDefault().getCountry().getBytes("UTF-8"), Base64.DEFAULT));
									launchState.put("IAPType", Base64.encodeToString("google".getBytes("UTF-8"), Base64.DEFAULT));
									launchState.put("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
									launchState.put("rawTimeZoneOffset", TimeZone.getDefault().getRawOffset());
									launchState.put("timeZoneName", TimeZone.getDefault().getID());
									launchState.put("raveID", mRaveID);
									launchState.put("google_aid", mAdvertisingID);
									launchState.put("google_limitAdTrackingOn", mLimitAdTracking);
									launchState.put("identifierInfo", new JSONObject().put("userAgent", System.getProperty("http.agent")));
									launchState.put("AppsFlyerUID", AppsFlyerLib.getInstance().getAppsFlyerUID(getContext()));
									launchState.put("bfgSdkVersion", "08040000");
									// Firebase config is fetched synchronously through PluginUtil
									// by its tag.
									launchState.put("config", mPluginUtil.executeFunction("Firebase", "getConfig", "{}"));
									if (UDIDManager.bfgUDID() != null)
										launchState.put("bfgUDID", UDIDManager.bfgUDID());
									writePOST(urlConnection.getOutputStream(), launchState.toString());

									// Read response
									response = readGET(urlConnection.getInputStream());
									Timber.d("login() response: " + response);
									mLoginResponse = new JSONObject(response);
									// With characterID 42, no privateID in the response, bigInt 31
									// and sessionID "s1" this gives "42.31.s1"; get() throws when
									// characterID or sessionID is absent.
									mComboID = mLoginResponse.get("characterID") + "." + mLoginResponse.optString("privateID", bigInt.toString()) + "." + mLoginResponse.get("sessionID");

									// Determine launch action and data based off server, override if params provided
									String launchAction = mLoginResponse.optString("launchAction", DEFAULT_LAUNCH_ACTION);
									if (launchAction_o != null)
										launchAction = launchAction_o;
									mLaunchAction = launchAction;
									JSONObject launchData = mLoginResponse.optJSONObject("launchData");
									if (launchAction_o != null || launchData_o != null)
										launchData = launchData_o;
									mLaunchData = launchData;

									// Plugins see the full response before the user ID and ad
									// settings are applied.
									for (NativePlugin plugin : mPlugins.values())
										plugin.onLogin(mLoginResponse);

									bfgManager.sharedInstance().setUserID(mLoginResponse.getInt("characterID"));

									// A missing gdprWithdrawn counts as false, so the user is not
									// anonymized and targeted advertising stays enabled.
									AppsFlyerLib.getInstance().anonymizeUser(mLoginResponse.optBoolean("gdprWithdrawn"));
									bfgGameManagedPolicy.enableTargetedAdvertising(!mLoginResponse.optBoolean("gdprWithdrawn"));

									Timber.d("login() run main.js");
									runScript(getFilesDir().getPath() + "/SAResources/main.js");

								} catch (Exception e) {
									Timber.e("login()" + e);
									PluginUtil.recordException(e);

									// If the server sent something that could not be parsed, display it, else show the default message
									if (response != null && !response.isEmpty() && mLoginResponse == null) {
										showNoInternetDialog(response, launchAction_o, launchData_o);
									} else {
										showNoInternetDialog(DEFAULT_NO_INTERNET_MESSAGE, launchAction_o, launchData_o);
									}
								} finally {
									if (urlConnection != null) {
										urlConnection.disconnect();
									}
								}
							}
						}).start();
					}
				});
			}
		};

		// Shared failure path for the server config fetch and the bundle download.
		final Runnable runFail = new Runnable() {
			public void run() {
				showNoInternetDialog(DEFAULT_NO_INTERNET_MESSAGE, mLaunchAction, mLaunchData);
			}
		};

		// Server config must load first because it may rewrite mAppBaseURL, which the bundle and
		// login URLs are built from.
		getServerAddress(new Runnable() {
			public void run() {
				loadCoreBundle(run, runFail);
			}
		}, runFail);
	}

	/**
	 * Reloads the core bundle and reruns main.js without a new login POST, so mComboID and the
	 * launch values from the last login are reused.
	 */
	protected void launchSAKit() {
		loadCoreBundle(new Runnable() {
			public void run() {
				Timber.d("launchSAKit() run main.js");
				runScript(getFilesDir().getPath() + "/SAResources/main.js");
			}
		}, new Runnable() {
			public void run() {
				showNoInternetDialog(DEFAULT_NO_INTERNET_MESSAGE, mLaunchAction, mLaunchData);
			}
		});
	}

	protected void loadCoreBundle(final Runnable success, final Runnable fail) {
		Timber.d("loadCoreBundle() launchAction: " + mLaunchAction + " launchData: " + ((mLaunchData == null) ? "null" : mLaunchData.toString()));

		new Thread(new Runnable() {
			public void run() {
				HttpsURLConnection urlConnection = null;
				try {
					// Download core bundle or skip it if lockBundle is set in the admin params
					if (!mAdminParams.optBoolean("lockBundle")) {
						// Carries the installed bundle version from SAKitCore.manifest and
						// mComboID, for example ".../getLatestSAKitCoreBundle/<version>/42.31.s1".
						URL newURL = new URL(mAppBaseURL + URL_SAKIT_CORE_BUNDLE + getSAKitVersion(getFilesDir()) + "/" + mComboID);
						Timber.d("loadCoreBundle() url: " + newURL.toString());
						urlConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(newURL.openConnection());
						urlConnection.setConnectTimeout(2000);
						urlConnection.setReadTimeout(10000);
						readZIP(urlConnection.getInputStream(), getFilesDir(), new ZipProgressHandler(urlConnection.getContentLength()) {
							@Override
							public void update(int percent) {
								// Halved so the bundle fills only the first half of the bar; 80%
								// extracted shows as 40.
								updateLoadingProgress(percent / 2);
							}
						});
					}
					success.run();
				}
				catch (IOException | SecurityException e) {
					Timber.tag("loadCoreBundle()").e(e);
					PluginUtil.recordException(e);
					fail.run();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Returns the "bundle" value from SAKitCore.manifest in appDir, or null when the file is
	 * absent or cannot be read or parsed; errors are only logged.
	 */
	private String getSAKitVersion(File appDir) {
		String version = null;
		try {
			File autopatch = new File(appDir, "SAKitCore.manifest");
			if (autopatch.exists()) {
				String manifest = readGET(new FileInputStream(autopatch));
				JSONObject manifestJson = new JSONObject(manifest);
				version = manifestJson.getString("bundle");
			}
		}
		catch (Exception e) {
			Timber.e("getSAKitVersion() " + e);
		}
		return version;
	}

	/**
	 * Index 0–15 maps to one uppercase hex digit.
	 */
	private final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes two uppercase hex digits per byte, high nibble first; masking with 0xFF turns byte −1
	 * into 255 and "FF", and 0xA7 (167) gives 167 >>> 4 = 10 → 'A' and 167 & 15 = 7 → '7'.
	 */
	private String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Sends the body as form encoding, "data=" followed by the percent-encoded JSON; closing the
	 * writer closes the given stream too.
	 */
	protected void writePOST(OutputStream output, String server_POST_Data) throws Exception {
		Uri.Builder builder = new Uri.Builder().appendQueryParameter("data", server_POST_Data);
		String query = builder.build().getEncodedQuery();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
		writer.write(query);
		writer.flush();
		writer.close();
	}

	/**
	 * Concatenates lines without their line breaks, so a multi-line body comes back joined; the
	 * stream is closed afterwards.
	 */
	protected String readGET(InputStream inputStream) throws Exception {
		final StringBuilder buffer = new StringBuilder();
		final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

		String line;
		while ((line = in.readLine()) != null) {
			buffer.append(line);
		}
		in.close();
		return buffer.toString();
	}

	/**
	 * Extracts every file entry under outputDir, overwriting existing files; directory entries are
	 * skipped because each file's parent directories are created before writing.
	 */
	private void readZIP(InputStream inputStream, File outputDir, ZipProgressHandler progressHandler) throws IOException, SecurityException {
		final int BUFFER = 2048;
		byte data[] = new byte[BUFFER];

		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			if (!zipEntry.isDirectory()) {
				File unzipFile = new File(outputDir, zipEntry.getName());
				unzipFile.getParentFile().mkdirs();
				// The canonical path resolves ".." segments, and it must start with outputDir's
				// canonical path plus a separator; an entry like "../x" resolves outside and
				// throws, stopping extraction with the earlier files already written.
				String outputDirCanonicalPath = unzipFile.getCanonicalPath();
				if (outputDirCanonicalPath.startsWith(outputDir.getCanonicalPath() + File.separator)) {
					FileOutputStream outputStream = new FileOutputStream(unzipFile);
					int count;
					while ((count = zipInputStream.read(data)) != -1) {
						outputStream.write(data, 0, count);
					}
					outputStream.close();
				}
				else {
					throw new SecurityException(String.format("Zip Path Traversal Vulnerability with \"%s\"" , outputDirCanonicalPath));
				}
			}
			// Progress is reported after each entry, directories included.
			if (progressHandler != null) {
				progressHandler.increment(zipEntry.getCompressedSize());
			}
			zipInputStream.closeEntry();
		}
		zipInputStream.close();
	}

	/**
	 * Callable from any thread; the flag is set before posting, so a second failure arriving
	 * meanwhile is dropped.
	 */
	protected void showNoInternetDialog(final String message, final String launchAction, final JSONObject launchData) {
		if (!isFinishing() && !mDialogIsShowing) {
			mDialogIsShowing = true;
			runOnUiThread(new Runnable() {
				public void run() {
					String message_local = message;
					// A null or empty message falls back to the default text.
					if (message_local == null || message_local.isEmpty()) {
						message_local = DEFAULT_NO_INTERNET_MESSAGE;
					}
					View messageBody = LayoutInflater.from(getContext()).inflate(R.layout.no_internet, null);
					((TextView) messageBody.findViewById(R.id.message)).setText(message_local);
					AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry order: loading screen back, the game is told "cleanupToHide",
							// the engine restarts, login reruns with the same overrides, and only
							// then is the flag cleared.
							showLoadingScreen();
							performAction("cleanupToHide");
							Cocos2dxHelper.nativeRestartCocos();
							login(launchAction, launchData);
							mDialogIsShowing = false;
						}
					});
					builder.setTitle("Lost Connection");
					// Not cancelable, so Retry is the only way out of the dialog.
					builder.setCancelable(false);
					builder.setView(messageBody);
					builder.show();
				}
			});
		}
	}

	/**
	 * Removes the whole files and cache trees, including the downloaded bundle and its manifest,
	 * so the next bundle request has no known version.
	 */
	protected void clearDeviceCache() {
		deleteDir(getFilesDir());
		deleteDir(getCacheDir());
	}

	/**
	 * The boolean array is indexed by AdminScreenData ordinals; clearing the cache here happens
	 * before the login thread starts, so the bundle is fetched anew.
	 */
	private void processAdminScreenOptions(final Intent intent) {
		final boolean[] swahSwitches = intent.getBooleanArrayExtra("SA_BOOLEAN_OPTIONS_ARRAY");
		if (swahSwitches[AdminScreenActivity.AdminScreenData.CACHE_SWITCH.ordinal()]) {
			clearDeviceCache();
		}

		// Developer menu option
		try {
			mAdminParams.put("serverName", intent.getStringExtra("SA_SERVER_NAME"));
			mAdminParams.put("serverAddr", intent.getStringExtra("SA_SERVER_ADDR"));
			mAdminParams.put("devSite", intent.getBooleanExtra("SA_DEV_SITE", false));
			mAdminParams.put("debugInfo", swahSwitches[AdminScreenActivity.AdminScreenData.DEBUG_SWITCH.ordinal()]);
			mAdminParams.put("lockBundle", swahSwitches[AdminScreenActivity.AdminScreenData.LOCK_BUNDLE_SWITCH.ordinal()]);
			mAdminParams.put("use1xAssets", swahSwitches[AdminScreenActivity.AdminScreenData.USE_1X_ASSETS_SWITCH.ordinal()]);
			try {
				// Missing or malformed JSON skips only the "options" entry.
				mAdminParams.put("options", new JSONObject(intent.getStringExtra("SA_JSON_OPTIONS")));
			}
			catch (Exception e) {
				Timber.e("processAdminScreenOptions(): " + e);
			}
			String scratchPad = intent.getStringExtra("SA_SCRATCH_PAD");
			// A non-empty scratch pad becomes a launch override, action "runTestView" with its
			// text as testBedName, which login then uses instead of the server's choice.
			if (!scratchPad.isEmpty()) {
				mAdminParams.put("launchAction", "runTestView");
				mAdminParams.put("launchData", new JSONObject().put("testBedName", scratchPad));
			}
		} catch (JSONException e) {
			Timber.e("processAdminScreenOptions() " + e);
		}
	}

	/**
	 * Depth-first: children are deleted before their directory, since File.delete does not remove
	 * a non-empty directory.
	 */
	private void deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				deleteDir(new File(dir, children[i]));
			}
		}
		dir.delete();
	}


	/**
	 * Posted to the GL thread with runOnGLThread; a false result is only reported through
	 * PluginUtil.notify, not retried.
	 */
	private void runScript(final String scriptFile) {
		runOnGLThread(new Runnable() {
			public void run() {
				boolean success = Main.runScriptNative(scriptFile);
				if (!success)
					PluginUtil.notify("Main: Failure in runScript");
			}
		});
	}

	/**
	 * The no-argument form sends the literal string "null" as the argument.
	 */
	protected void performAction(final String action) {
		performAction(action, "null");
	}

	protected void performAction(final String action, final boolean value) {
		performAction(action, Boolean.toString(value));
	}

	/**
	 * Passes value.toString(), so a JSONObject is sent as its JSON text.
	 */
	protected void performAction(final String action, final Object value) {
		performAction(action, value.toString());
	}

	/**
	 * Every overload ends here, running the native call on the GL thread and reporting a false
	 * result through PluginUtil.notify.
	 */
	protected void performAction(final String action, final String arg1) {
		runOnGLThread(new Runnable() {
			public void run() {
				boolean success = Main.performActionNative(action, arg1);
				if (!success) {
					PluginUtil.notify("Main: Failure in performAction");
				}
			}
		});
	}

	private static native boolean performActionNative(String action, String arg1);
	private static native boolean runScriptNative(String file);
}
