/*
 * Runs a periodic fetch of config bundle metadata on a one-thread scheduler and reports each
 * outcome as an in-app local broadcast. initService must be called before the other methods;
 * startAlarmService throws if the mediator was never set. Start schedules SchedulerTask to run at
 * once and then every RaveConfigUpdateInterval seconds, and broadcasts SYNC_START. Each run asks
 * the config manager for metadata and broadcasts SYNC_DONE on success or SYNC_FAIL with error code
 * and message extras. stopAlarmService shuts the scheduler down and broadcasts SYNC_STOP; a later
 * start replaces the shut-down scheduler with a new one.
 */
package co.midalor.sdk.internal.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.util.logger.RaveLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Service Controller for CONFIG ALARM Service
 */
public class ConfigAlarmServiceController {

    private final static String TAG = ConfigAlarmServiceController.class.getSimpleName();

    public static final String CONFIG_ALARM_CONFIG_UPDATE_ACTION = "CONFIG_ALARM_CONFIG_UPDATE_ACTION";
    public static final String CONFIG_ALARM_APP_UPDATE_ACTION = "CONFIG_ALARM_APP_UPDATE_ACTION";

    public static final String CONFIG_ALARM_SERVICE_SYNC_START = "CONFIG_ALARM_SERVICE_SYNC_START";
    public static final String CONFIG_ALARM_SERVICE_SYNC_STOP = "CONFIG_ALARM_SERVICE_SYNC_STOP";
    public static final String CONFIG_ALARM_SERVICE_SYNC_DONE = "CONFIG_ALARM_SERVICE_SYNC_DONE";
    public static final String CONFIG_ALARM_SERVICE_SYNC_FAIL = "CONFIG_ALARM_SERVICE_SYNC_FAIL";
    public static final String CONFIG_ALARM_SERVICE_SYNC_RESULT = "CONFIG_ALARM_SERVICE_SYNC_RESULT";
    public static final String CONFIG_ALARM_SERVICE_ERROR_CODE = "CONFIG_ALARM_SERVICE_ERROR_CODE";
    public static final String CONFIG_ALARM_SERVICE_ERROR_MESSAGE = "CONFIG_ALARM_SERVICE_ERROR_MESSAGE";

    /**
     * Used as the error code when a thrown exception, rather than a RaveException passed to the
     * completion listener, causes the failure.
     */
    public static final int DEF_ERROR_CODE = 0;

    /**
     * ConfigAlarmServiceController Singleton pattern
     */
    private static ConfigAlarmServiceController instance;

    /**
     * getInstance The method of Singleton pattern
     * 
     * @return ConfigAlarmServiceController
     */
    public synchronized static ConfigAlarmServiceController getInstance() {
        // getInstance is synchronized, so concurrent first calls still create just one controller.
        if (instance == null) {
            instance = new ConfigAlarmServiceController();
        }
        return instance;
    }

    private RaveSessionMediator mMediator;
    private RaveConfigManager mConfigManager;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * initService
     * 
     * @param context : Context
     * @param mediator : RaveSessionMediator
     * @param configManager : RaveConfigManager
     */
    public void initService(Context context, RaveSessionMediator mediator, RaveConfigManager configManager) {
        this.mMediator = mediator;
        this.mConfigManager = configManager;
        // Every start, stop, done and fail broadcast goes through this manager, so initService has
        // to run before the alarm is started or stopped.
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * startAlarmService Start CONFIG ALARM Service
     * 
     * @param context : Context
     * @throws Exception
     */
    public void startAlarmService(Context context) throws Exception {
        RaveLog.i(TAG, "startAlarmService at " + System.currentTimeMillis());
        if (mMediator != null) {
            RaveLog.i(TAG, "startAlarmService at " + System.currentTimeMillis());
            // An executor that has been shut down rejects new tasks, so after stopAlarmService a
            // fresh single-thread pool is created here.
            if (scheduler.isShutdown()) {
                scheduler = Executors.newScheduledThreadPool(1);
            }
            // An initial delay of 0 fetches immediately; the period is read in seconds, so a
            // setting of 3600 fetches hourly. Each call adds another periodic task to the same
            // scheduler.
            scheduler.scheduleAtFixedRate(new SchedulerTask(), 0, RaveSettings.getAsInteger("RaveConfigUpdateInterval"), TimeUnit.SECONDS);
            RaveLog.i(TAG, "update interval:" + RaveSettings.get("RaveConfigUpdateInterval"));
            mLocalBroadcastManager.sendBroadcast(new Intent(CONFIG_ALARM_SERVICE_SYNC_START));
        } else {
            throw new Exception("ConfigAlarmServiceController not initialized");
        }
    }

    /**
     * stopAlarmService Stop CONFIG ALARM Service
     * 
     * @param context : Context
     * @throws Exception
     */
    public void stopAlarmService(Context context) throws Exception {
        RaveLog.i(TAG, "stopAlarmService at " + System.currentTimeMillis());
        // shutdown ends the current scheduler. A later start creates a new scheduler before
        // scheduling again.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            mLocalBroadcastManager.sendBroadcast(new Intent(CONFIG_ALARM_SERVICE_SYNC_STOP));
        } else {
            throw new Exception("Service is alredy terminated");
        }
    }

    /**
     * Created with the controller, so the first startAlarmService can schedule without replacing
     * it.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private class SchedulerTask implements Runnable {

        private IOperationManager.IOperationCallback mOperationCallbackListener = new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationResultId, Object result) {
            }

            @Override
            public void error(int operationErrorId, String error) {
            }
        };

        private void postError(Exception e) {
            // An IllegalStateException with message "x" becomes code 0 and message
            // "IllegalStateException:x".
            postError(DEF_ERROR_CODE, (e.getClass().getSimpleName() + ":" + e.getMessage()));
        }

        private void postError(int errorCode, String errorMessage) {
            // Receivers read the text under CONFIG_ALARM_SERVICE_ERROR_MESSAGE and the int under
            // CONFIG_ALARM_SERVICE_ERROR_CODE.
            mLocalBroadcastManager.sendBroadcast(new Intent(CONFIG_ALARM_SERVICE_SYNC_FAIL).putExtra(CONFIG_ALARM_SERVICE_ERROR_MESSAGE, errorMessage).putExtra(
                    CONFIG_ALARM_SERVICE_ERROR_CODE, errorCode));
        }

        @Override
        public void run() {
            RaveLog.i(TAG, "run at " + System.currentTimeMillis());
            // With scheduleAtFixedRate, an exception that escapes run cancels every later run, so
            // failures are caught and broadcast here instead.
            try {
                mConfigManager.fetchConfigBundleMetadata(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException e) {
                        // The outcome is broadcast from the listener, which may be called after
                        // run has returned, rather than from run itself.
                        if (e != null) {
                            RaveLog.i(TAG, "error code:" + e.getErrorCode() + " message:" + e.getMessage());
                            postError(e.getErrorCode(), e.getMessage());
                        } else {
                            // feedback to main application
                            Intent intent = new Intent(CONFIG_ALARM_SERVICE_SYNC_DONE);
                            mLocalBroadcastManager.sendBroadcast(intent);
                        }
                    }
                });

            } catch (Exception e) {
                RaveLog.e(TAG, null, e);
                postError(e);
            }
        }
    }

}
