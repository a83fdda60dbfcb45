/*
 * Schedules local notifications for the script side through AlarmManager and remembers the type of
 * the notification that opened the app. scheduleNotification builds the Notification with
 * buildNotification and wraps it in a broadcast intent to NotificationPublisher, using the
 * payload's "type" as the intent category. It then sets an elapsed-realtime alarm and records that
 * type in the default SharedPreferences. unscheduleAll reads that stored set back, cancels one
 * alarm per type and clears the set. The static localNotificationType is filled by
 * recievedPushNotification and read or cleared through executeFunction, while onCreate must run
 * first because every scheduling path uses the stored activity.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;
import com.taldevik.acecasino.R;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifPlugin extends NativePlugin
{
	public static final String TAG = "LocalNotif";
	/**
	 * Static, so a value taken from a launch intent before this plugin instance exists is still
	 * visible; it stays null until a notification-tagged intent arrives, and is reset by
	 * clearLaunchFromNotification.
	 */
	private static String localNotificationType;
	public static final String TYPE_EXTRA = "LocalNotifType";
	/**
	 * Preference key for the string set that holds every type scheduled since the last
	 * unscheduleAll.
	 */
	private static final String SCHEDULED_TASKS_KEY = TAG + ".ScheduledTasks";
	
	private Activity activity = null;
	/**
	 * Passed to NotificationPublisher with every scheduled notification, so all types share this
	 * one value.
	 */
	private int notificationID = 1;
	private int largeIconResourceID;
	private int smallIconResourceID;
	
	public void onCreate(Activity activity)
	{
        this.activity = activity;
        this.setLargeIconResource(R.mipmap.ic_launcher);
        this.setSmallIconResource(R.drawable.notify);
        // A string resource ID serves here as a nonzero int identifier, which setNotificationID
        // requires.
        this.setNotificationID(R.string.app_name);
	}
	
	public static void recievedPushNotification(Intent intent)
	{
	    // Only intents built by buildNotification carry this extra, and removing it means a later
	    // delivery of the same intent does not set the type again.
	    if (intent.hasExtra(TYPE_EXTRA)) {
            localNotificationType = intent.getStringExtra(TYPE_EXTRA);
            intent.removeExtra(TYPE_EXTRA);
        }

	}
	public void setNotificationID(int anID) {
	    if (anID == 0) {
	        throw new IllegalArgumentException("NotificationID cannot be 0. It will crash upon opening the notification!");
        }
	    this.notificationID = anID;
    }

    public void setLargeIconResource(int largeIconResource){
	    this.largeIconResourceID = largeIconResource;
    }
    public void setSmallIconResource(int smallIconResource){
	    this.smallIconResourceID = smallIconResource;
    }

	/**
	 * Builds the body by concatenation, so true gives {"success":true}.
	 */
	private String generateJSONResult(boolean success){
	    return "{" +
                "\"success\":" + success +
                "}";
    }
	
	/**
	 * Synchronous calls return a JSON string or null; unscheduleAll, clearLaunchFromNotification
	 * and unknown names all fall through to null.
	 */
	public String executeFunction(String functionName, Object args) throws JSONException
	{
		if(functionName.equals("unscheduleAll")){
			unscheduleAll();
		} else if(functionName.equals("launchedFromNotificationType")) {
	        JSONObject result = new JSONObject();
	        // JSONObject.put with a null value removes the key, so with no launch type the result
	        // is {}.
	        result.put("type", localNotificationType);
	        return result.toString();
        } else if(functionName.equals("clearLaunchFromNotification")) {
	        localNotificationType = null;
        	} else if(functionName.equals("scheduleNotification")){
            // A malformed argument or a missing key becomes {"success":false} here instead of
            // reaching the caller.
            try {
                return generateJSONResult(scheduleNotification(new JSONObject(args.toString())));
            } catch (JSONException e) {
                Log.e(TAG, "LocalNotif caught exception");
                return generateJSONResult(false);
            }
        }
		return null;
	}
	
	public void execute(String functionName, Object args, CallbackContext callbackCtx) throws JSONException
	{
		// Reports the current system setting only; no permission prompt is shown.
		if(functionName.equals("registerForNotifications")) {
            JSONObject result = new JSONObject();
            // Build checks to see if the user has manually blocked notifications.
            // registerForNotifications should then return false to JS
            result.put("granted", NotificationManagerCompat.from(activity).areNotificationsEnabled());
            callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
		}
		else {
			callbackCtx.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, functionName);
		}
	}
	
	
	/**
	 * Expects "type", "title", "text" and "secondsInFuture"; a missing key throws JSONException
	 * before the alarm is set.
	 */
	private boolean scheduleNotification(JSONObject data) throws JSONException {
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, buildNotification(data));
		if(notificationID == 1){
		    Log.d(TAG, "Notification ID is the default 1. This will work, but ideally this value would be set to something unique");
        }
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationID);
		String type = data.getString("type");
		// The category makes intents of different types distinct for PendingIntent matching, so
		// each type keeps its own alarm, while scheduling the same type again replaces the earlier
		// alarm and updates its extras.
		notificationIntent.addCategory(type);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0,
		        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notifySeconds = data.getInt("secondsInFuture");
        // Elapsed time counts from boot, including sleep, so wall-clock changes don't move the
        // alarm; 3600 seconds gives now plus 3,600,000 ms, and the 1000L keeps the product in
        // long.
        long futureInMillis = SystemClock.elapsedRealtime() + notifySeconds * 1000L;
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
		// Recorded so unscheduleAll can later rebuild a matching intent for this type.
		setScheduledCategory(type);
		return true;
	}

	private Notification buildNotification(JSONObject data) throws JSONException {
        String type = data.getString("type");
        // Reopens this same activity class, and SINGLE_TOP delivers to an existing top instance
        // instead of creating another.
        Intent notificationIntent = new Intent(this.activity, this.activity.getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(TYPE_EXTRA, type);
        // The request code comes from the type's hash, so each type gets its own content
        // PendingIntent, and FLAG_UPDATE_CURRENT only refreshes the extras of that type.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, type.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bm = BitmapFactory.decodeResource(this.activity.getResources(), this.largeIconResourceID);
        // "general" is the notification channel ID passed to the builder.
        return new NotificationCompat.Builder(this.activity, "general")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(this.smallIconResourceID)
                .setLargeIcon(bm)
                .setContentTitle(data.getString("title"))
                .setContentText(data.getString("text"))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .build();
    }
	
	/**
	 * Rebuilds an intent with the same component and category as the scheduled one; extras and
	 * flags play no part in PendingIntent matching, so cancel finds that type's alarm.
	 */
	private boolean unscheduleNotificationOfType(String notificationType) {
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.addCategory(notificationType);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, 0);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		return true;
	}
	
	private boolean unscheduleAll() {
		Set<String> scheduledTasks = getAllScheduledCategories();
		// The set is null when nothing was ever stored.
		if (scheduledTasks != null && scheduledTasks.size() > 0) {
			for ( String type: scheduledTasks ) {
				unscheduleNotificationOfType(type);
			}
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		editor.remove(SCHEDULED_TASKS_KEY);
		// Clears the record even if no alarms were found, and returns whether the commit
		// succeeded.
		return editor.commit();
	}
	
	private boolean setScheduledCategory(String category) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Copy the stored set, the instance returned by getStringSet must not be modified
		Set<String> scheduledSet	= new HashSet<String>(prefs.getStringSet(SCHEDULED_TASKS_KEY, new HashSet<String>()));
		SharedPreferences.Editor editor = prefs.edit();
		// Sets ignore duplicates, so scheduling a type again keeps a single entry.
		scheduledSet.add(category);
		editor.putStringSet(SCHEDULED_TASKS_KEY, scheduledSet);
		return editor.commit();
	}
	private Set<String> getAllScheduledCategories() {
		// Returns the preferences' own instance, which callers only read.
		return PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(SCHEDULED_TASKS_KEY, null);
	}
}
