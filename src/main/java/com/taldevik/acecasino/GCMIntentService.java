package com.taldevik.acecasino;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives GCM callbacks and keeps the latest registration ID in sRegID for getDevIDBlocking().
 */
public class GCMIntentService extends GCMBaseIntentService
{
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final boolean k_DISABLED = false;
	private static final boolean DEBUG_LOG = false;
	
	//access to this string must be synchronized
	private static String sRegID = null;
	/**
	 * This is not synchronized, so the value is read by whichever thread posts the notification.
	 */
	private static boolean sIsRunning = false;
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context ctx, String errID) {
		DbgUtils.logf("GCMIntentService.onError(%s)", errID);
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
        synchronized(GCMIntentService.class) {
	        // Publish under the class lock, because getDevIDBlocking() polls sRegID from other
	        // threads.
	        sRegID = regId;
        }


        // This stores the app version the ID was registered with, not the ID itself.
        Storage.putGCMID(ctx, regId);
	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {
		// An empty ID stores version 0, which makes needReregGCMID() true on the next init().
		Storage.putGCMID(ctx, "");
	}

	@Override
	protected void onMessage(Context ctx, Intent recvd) {
        postNotification(ctx, recvd);
    }

	/**
	 * Register this app for GCM. No-op if it's already registered.
	 */
	public static void init(Context ctx) {
		try {
            GCMRegistrar.checkDevice(ctx);
            String res = null;

            // When the stored version is stale or missing, res stays null and the cached
            // registration ID is ignored, which forces a fresh register() call.
            if (!Storage.needReregGCMID(ctx)) {
                res = GCMRegistrar.getRegistrationId(ctx);
            }

            if (res == null || "".equals(res)) {
                // Asynchronous. The ID arrives later through onRegistered().
                GCMRegistrar.register(ctx, SENDER_ID);
            }
            else {
                synchronized(GCMIntentService.class) {
                    sRegID = res;
                }
            }
		}
		catch(Exception e) {
			//catch here because e.g., emulator doesn't have gcm config'd
			DbgUtils.logf("Device can't do GCM; am I on an emulator?");
		}
	}

	/**
	 * Set whether the app is running. If it is, notifications won't be
	 * displayed in the status bar because they'll just be in the way.
	 */
	public static void setRunning(boolean running) {
		sIsRunning = running;
	}
	
    /*
     * Create a notification to inform the user that server has sent a message.
     */
    private void postNotification(Context ctx, Intent recvd) {
    	// Nothing is shown while the app reports itself as running (see setRunning()).
    	if (!sIsRunning) {
	    	String ticker = recvd.getStringExtra("ticker");
	    	String title = recvd.getStringExtra("title");
	    	String text = recvd.getStringExtra("message");
            String bfg = recvd.getStringExtra("bfg");

            Intent intent = new Intent(ctx, Main.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // "bfg" is forwarded to Main only when the message carries it.
            if (bfg != null) {
                intent.putExtra("GCM_BFG_KEY", bfg);
            }
            // The request code 1 and FLAG_ONE_SHOT are the same for every notification, so each
            // new one reuses this intent slot.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    ctx, 1, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notif = new Notification.Builder(ctx)
                    .setSmallIcon(R.drawable.notify)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(contentIntent)
                    .getNotification();

            // The ID is always R.string.app_name, so a new message replaces the previous
            // notification instead of stacking.
            notificationManager.notify(R.string.app_name, notif);
    	}
    }

	/**
	 * Blocking call that returns the GCM devID. Can take some seconds to do.
	 * Don't call this on the main thread.
	 *
	 * If this function is called very early during app initialization, it
	 * will take some time to acquire the devID. If it can't be gotten in
	 * a reasonable amount of time, this function will return null.
	 */
	public static String getDevIDBlocking() {
        String result = null;

		//wait, but only up to a limit
		int NUM_LOOPS = 40;
		final int SLEEP_MS = 50;

		// This waits at most 40 * 50 ms = 2 seconds. An interrupt ends the wait early and returns
		// whatever has been read.
		for(int ii = 0; ii < NUM_LOOPS; ++ii) {
            synchronized (GCMIntentService.class) {
                result = sRegID;
            }

			if (result != null) {
				break;
			}
			try { Thread.sleep(SLEEP_MS); } catch(InterruptedException e) { break; }
		}

		return result;
	}
}
