/*
 * Process-wide singleton that wires the SDK's subsystems together around one RaveSessionMediator.
 * init builds that mediator with the context and a DAO session over the local database, loads
 * settings from the manifest and then from the JSON stream, checks permissions and required
 * settings, and registers a server and four API controllers with a ManagersController. The me,
 * user, common and application managers and the scheduler are reset in init and built lazily by
 * their getters on that mediator, so init must run first. onStart and onStop pass activity
 * lifecycle on only while the static initialized flag is set, and destroy closes the database and
 * drops the singleton.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

public class RaveSystemManager {

	private static final String TAG = RaveSystemManager.class.getSimpleName();
	private static final String DB_NAME = "rave-core-db";
	/**
	 * Each of these must be granted to the host package, or init throws, unless the
	 * SkipPermissionChecks setting is true.
	 */
	private static final String requiredAutoGrantPermissions[] = {
														android.Manifest.permission.INTERNET,
														android.Manifest.permission.ACCESS_NETWORK_STATE,
														android.Manifest.permission.ACCESS_WIFI_STATE
														};
	/**
	 * Guards creation of the singleton in getInstance.
	 */
	private static final Object mLock = new Object();
	private static volatile RaveSystemManager mInstance = null;

	private RaveScheduler scheduler;
	private RaveSessionMediator mMediator;
	private RaveConfigManager mConfigManager;
	private RaveSceneViewManager sceneViewManager;
	private RaveCachePolicy cachePolicy;
	private Activity mCurrentActivity;
	private RaveUserManager mUserManager;
	private RaveServerGateway serverGateway;
	private ManagersController mManagerController;
	private RaveMeManager mMeManager;
	private RaveCommonManager mCommonManager;
	private RaveApplicationManager mApplicationManager;
	private RaveDeviceIDManager deviceIdManager;
	private RaveRootViewSource rootViewSource;
	private RaveSceneClient sceneClient;

	/**
	 * Static, so it belongs to the class rather than to one instance; it is set from outside
	 * through setIsInitializedInternal, gates onStart and onStop, and is cleared by destroy.
	 */
	private static boolean isInitializedInternal = false;

	private RaveSystemManager() { }

	/**
	 * Creates the instance under mLock when absent; after destroy nulls mInstance, the next call
	 * returns a fresh manager whose fields are all null until init runs again.
	 */
	public static RaveSystemManager getInstance() {
		synchronized (mLock) {
			if( mInstance == null) {
				synchronized (mLock) {
					mInstance = new RaveSystemManager();
				}
			}
		}
		return mInstance;
	}

	/**
	 * A new DbOpenHelper is built on each call; the DAO session created in init keeps the returned
	 * handle, and destroy closes it through that session.
	 */
	private SQLiteDatabase getSQLiteDatabase(Context context) {
		DbOpenHelper helper = new DbOpenHelper(context, DB_NAME, null);
		return helper.getWritableDatabase();
	}

	/**
	 * Order matters: both settings loaders must run before checkPermissions reads
	 * SkipPermissionChecks and before checkRequiredSettings, and mManagerController must exist
	 * before controllerRegistry, which skips silently when it is null.
	 */
	public void init(Context context, InputStream configFile) throws Exception {

		RaveLog.i(TAG, "Rave Social SDK 3.9.7 initializing on " + Build.MODEL + " API " + Build.VERSION.SDK_INT);

		mMediator = new RaveSessionMediator();

		mMediator.setContext( context);
		mMediator.setDaoSession(new DaoMaster( getSQLiteDatabase(context)).newSession());

		ManifestSettingsLoader msl = new ManifestSettingsLoader(context);
		msl.loadSettings();

		JsonSettingsLoader jsl = new JsonSettingsLoader(context, configFile);
		jsl.loadSettings();

		//If we don't have minimum permissions, STOP
		if( !checkPermissions(context)) {
			throw RaveException.exception("Required permissions not set in Android manifest.  Please check log for more info.");
		}

		//If we don't have minimum settings, STOP
		RaveSettings.checkRequiredSettings();

		//you might add a trailing slash.  Strip it.
		String server = RaveSettings.get(RaveSettings.General.ServerURL);
		// Removes one trailing slash and writes the result back so later readers of ServerURL see
		// it; "host/api/" becomes "host/api", while "host/api//" becomes "host/api/".
		if( server.endsWith("/")) {
			server = server.substring(0, server.length()-1);
			RaveSettings.set(RaveSettings.General.ServerURL, server);
		}

		mManagerController = new ManagersController(context.getApplicationContext());
		mMediator.setManagersController(mManagerController);

		mManagerController.getServiceManager().registerServerByType(ServerType.RAVE, new RaveServer(context));

		this.controllerRegistry(MeApiController.class);
		this.controllerRegistry(UserApiController.class); 
		this.controllerRegistry(CommonApiController.class); 
		this.controllerRegistry(ApplicationApiController.class);

		serverGateway = new RaveServerGateway(context);

		// Dropping these lets the lazy getters rebuild them against the new mediator when init is
		// called again.
		mMeManager = null;
		mUserManager = null;
		mCommonManager = null;
		mApplicationManager = null;
		scheduler = null;
		// The device ID manager survives repeated init calls; on later calls only its context is
		// replaced and init() is not run again.
		if (deviceIdManager == null) {
			deviceIdManager = new RaveDeviceIDManager(context);
			deviceIdManager.init();
		}
		else {
			deviceIdManager.setContext(context);
		}

		//Only create if it doesn't exist.
		if( mConfigManager == null) {
			mConfigManager = new RaveConfigManager(context,mMediator);
		}
		if( sceneViewManager == null) {
			sceneViewManager = new RaveSceneViewManager(context);
		}
		if (cachePolicy == null) {
			cachePolicy = new RaveCachePolicy(context);
		}
		cachePolicy.onRaveInit();
		this.sceneClient = new RaveSceneClient(context);
	}

	public Context getApplicationContext() {
		return getMediator().getContext();
	}

	/**
	 * Clears all stored entities of the given class from the local application database.
	 * @param anydoClass entity class to clear out from the local application database
	 */
	public void clearEnityCache( Class<?> anydoClass) {
		// Looks up the DAO registered for the entity class and deletes every row it holds; classes
		// without a DAO are ignored. Needs init to have set mMediator.
		AbstractDao<?,Integer> dao = (AbstractDao<?, Integer>) mMediator.getDaoSession().getDao( anydoClass);
		if( dao != null) {
			dao.deleteAll();
		}
	}

	public void setCurrentActivity( Activity current) {
		this.mCurrentActivity = current;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	/**
	 * Created on first call with whatever mediator is current; calling before init builds it with
	 * a null mediator.
	 */
	public RaveApplicationManager getApplicationManager() {
		if( mApplicationManager == null) {
			mApplicationManager = new RaveApplicationManager( mMediator);
		}
		return mApplicationManager;
	}

	public RaveCommonManager getCommonManager() {
		if( mCommonManager == null) {
			mCommonManager = new RaveCommonManager( mMediator);
		}
		return mCommonManager;
	}

	public RaveMeManager getMeManager() {
		if( mMeManager == null) {
			mMeManager = new RaveMeManager( mMediator);
		}
		return mMeManager;
	}

	public RaveScheduler getScheduler() {
		if (scheduler == null) {
			scheduler = new RaveScheduler();
		}
		return scheduler;
	}

	/**
	 * Returns null before init has created the managers controller.
	 */
	public <T> T getRegisteredController(Class<T> controller) {
		if( mManagerController == null) {
			return null;
		}
		return mManagerController.getController(controller);
	}

	public RaveUserManager getUsersManager() {
		if( mUserManager == null) {
			mUserManager = new RaveUserManager( mMediator);
		}
		return mUserManager;
	}

	protected void controllerRegistry(Class<? extends AbsApiController<?>> controller) throws IllegalArgumentException,
	NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, Exception {
		if( mManagerController != null) {
			mManagerController.addToRegistry( controller);
		}
	}

	/**
	 * Checks every permission instead of stopping at the first missing one, so each gap is logged;
	 * returns true without checking when SkipPermissionChecks is set.
	 */
	private static boolean checkPermissions(Context context) {
		boolean passedCheck = true;
		if( ! RaveSettings.getAsBoolean(RaveSettings.Android.SkipPermissionChecks)) {
			String pkg = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			for( String autoGrant : requiredAutoGrantPermissions) {
				if( pm.checkPermission(autoGrant, pkg) != PackageManager.PERMISSION_GRANTED) {
					RaveLog.e(TAG, "Required permission: '" + autoGrant + "' not granted. Please add this to AndroidManifest.xml");
					passedCheck = false;
				}
			}
		}
		return passedCheck;
	}

	public RaveServerGateway getServerGateway() {
		return serverGateway;
	}

	public RaveSessionMediator getMediator() {
		return mMediator;
	}

	/**
	 * Get RaveConfigManager instance.
	 * @return RaveConfigManager instance.
	 */
	public RaveConfigManager getConfigManager() {
		return mConfigManager;
	}

	/**
	 * Get RaveSceneViewManager instance.
	 * @return RaveSceneViewManager instance.
	 */
	public RaveSceneViewManager getSceneViewManager() {
		// Fallback creation takes its context from the mediator, so this needs init to have run.
		if (sceneViewManager == null) {
			sceneViewManager = new RaveSceneViewManager(this.mMediator.getContext());
		}
		return sceneViewManager;
	}

	/**
	 * Get RaveDeviceIDManager instance.
	 * @return RaveDeviceIDManager instance.
	 */
	public RaveDeviceIDManager getDeviceIdManager() {
		if (deviceIdManager == null) {
			deviceIdManager = new RaveDeviceIDManager(this.mMediator.getContext());
		}
		return deviceIdManager;
	}

	public RaveCachePolicy getCachePolicy() {
		return cachePolicy;
	}

	/**
	 * Records the activity as current through the public entry point, then starts scene views,
	 * runs due scheduler tasks and starts the scene client.
	 */
	public void onStart(Activity act) {
		if (RaveSystemManager.isInitializedInternal()) {
			MidaLor.getManager().setCurrentActivity(act);
			getSceneViewManager().onStart(act);
			getScheduler().checkTasksAndExecute();
			this.sceneClient.start();
		}
	}

	public void onStop(Activity act) {
		Activity currentActivity = getCurrentActivity();
		// Stops only when act is null, no activity is recorded, or act is the recorded one; if
		// activity A starts, then B starts and becomes current, a late onStop for A leaves the
		// scene client running.
		if (RaveSystemManager.isInitializedInternal() && (act == null || currentActivity == null || act == currentActivity)) {
			this.sceneClient.stop();
			getSceneViewManager().onStop();
		}
	}

	public void setRootViewSource(RaveRootViewSource rootViewSource) {
		this.rootViewSource = rootViewSource;
	}

	public RaveRootViewSource getRootViewSource() {
		return this.rootViewSource;
	}

	/**
	 * Any Throwable from closing is caught and logged so the reset below always happens; fields of
	 * this object are not cleared, only the static reference is.
	 */
	public void destroy() {
		try {
			if (this.mMediator != null) {
				mMediator.getDaoSession().getDatabase().close();
			}
		} catch (Throwable t) {
			RaveLog.e(TAG, t.getMessage(), t);
		}

		mInstance = null;
		isInitializedInternal = false;
	}

	public static void setIsInitializedInternal(boolean isInitialized) {
		isInitializedInternal = isInitialized;
	}

	public static boolean isInitializedInternal() {
		return isInitializedInternal;
	}
}
