/*
 * Schedules local notifications through AlarmManager broadcasts to NotificationPublisher, which
 * carry a prebuilt Notification and an id. Each scheduled type is a category on the broadcast
 * intent and is also saved in a set in the default SharedPreferences, so unscheduleAll can rebuild
 * matching intents and cancel them. Tapping a notification opens the activity with a type extra;
 * recievedPushNotification moves that into a static field, which launchedFromNotificationType
 * reports until clearLaunchFromNotification. A separate permission flag is kept in the activity's
 * private preferences.
 */
package com.taldevik.acecasino;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifPlugin extends NativePlugin
{
	public static final String TAG = "LocalNotif";
	public static final String TYPE_EXTRA = "LocalNotifType";
	private static final String SCHEDULED_TASKS_KEY = "LocalNotif.ScheduledTasks";
	
	/**
	 * Sent with every scheduled alarm, so all types share one id; onCreate sets it to the app_name
	 * string resource id.
	 */
	private int notificationID = 1;
	private int largeIconResourceID;
	private int smallIconResourceID;
	/**
	 * Static, so the launch type outlives this plugin instance; it is null until a tapped
	 * notification delivers one.
	 */
	private static String localNotificationType;
	
    LocalNotifPlugin(Main activity)
    {
        super(activity);
    }

	@Override
	public void onCreate() {
		setNotificationID(R.string.app_name);
		setLargeIconResource(com.taldevik.acecasino.R.mipmap.ic_launcher);
		setSmallIconResource(com.taldevik.acecasino.R.drawable.notify);
		// A tap on a local notification starts Main with the type extra, or hands it to the
		// running Main through onNewIntent.
		recievedPushNotification(activity.getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		recievedPushNotification(intent);
	}

	/**
	 * Removing the extra keeps a later read of the same intent, such as another onCreate with
	 * getIntent, from reporting the type again.
	 */
	public static void recievedPushNotification( Intent intent)
	{
		if (intent.hasExtra(TYPE_EXTRA))
		{
			localNotificationType = intent.getStringExtra(TYPE_EXTRA);
			intent.removeExtra(TYPE_EXTRA);
		}
	}
	
	public void setNotificationID(int id)
	{
		// Only zero is rejected; any other value, including negatives, is accepted.
		if (id == 0) {
			throw new IllegalArgumentException("NotificationID cannot be 0. It will crash upon opening the notification!");
		}
		
		notificationID = id;
	}

	public void setLargeIconResource(int resourceID)
	{
		largeIconResourceID = resourceID;
	}

	public void setSmallIconResource(int resourceID)
	{
		smallIconResourceID = resourceID;
	}	

    /**
     * Gives {"success":true} or {"success":false}.
     */
    private String generateJSONResult(boolean success) {
	    return "{\"success\":" + (success? true : false ) + "}";
    }
	
	public String executeFunction(String command, Object _args) throws JSONException
	{
		if (command.equals("unscheduleAll"))
		{
			unscheduleAll();
		}
		else if (command.equals("launchedFromNotificationType"))
		{
			JSONObject obj = new JSONObject();
			// JSONObject.put with a null value removes the key, so with no launch type this
			// returns "{}".
			obj.put("type", localNotificationType);
			return obj.toString();
		}
		else if (command.equals("clearLaunchFromNotification"))
		{
			localNotificationType = null;
		} else if (command.equals("updateLocalNotificationPermission")) {
			// This command expects a JSONArray whose first element is the boolean, unlike
			// scheduleNotification, which parses the string form of its args.
			boolean granted = ((JSONArray)_args).getBoolean(0);
			activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("W_IsLocalNotificationGranted", granted).apply();
		} else if (command.equals("checkLocalNotificationPermission")) {
			// Reports true when no value has been stored yet.
			boolean granted = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("W_IsLocalNotificationGranted", true);
			JSONObject obj = new JSONObject();
			obj.put("granted", granted);
			return obj.toString();
		} else
		{
			try {
				if (command.equals("scheduleNotification"))
				{
					final JSONObject args = new JSONObject(_args.toString());
					// A missing type, title, text or secondsInFuture throws JSONException, which
					// the catch below turns into {"success":false}.
					return generateJSONResult(scheduleNotification(args));
				}
			} catch (JSONException e)
			{
				Log.e(TAG, "LocalNotif caught exception");
				return generateJSONResult(false);
			}
		}
		return null;
	}

	/**
	 * registerForNotifications only reports whether the system currently allows notifications for
	 * the app; it shows no prompt.
	 */
	public void execute(String action, Object _args, final CallbackContext callbackContext) throws JSONException
	{		
		if (action.equals("registerForNotifications"))
		{
			JSONObject obj = new JSONObject();
			boolean granted = NotificationManagerCompat.from(this.activity).areNotificationsEnabled();
			obj.put("granted", granted);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
		} 
		else
		{
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND,action);
		}
	}

	private boolean scheduleNotification(final JSONObject args) throws JSONException {
		Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, buildNotification(args));

		if (notificationID == 1)
		{
			Log.d(TAG, "Notification ID is the default 1. This will work, but ideally this value would be set to something unique");
		}

		notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationID );
		String type = args.getString("type");
		// Intent equality ignores extras but compares categories, so the type separates the
		// PendingIntents of different types while all share request code 0. Scheduling "daily"
		// twice therefore replaces the first alarm rather than adding a second.
		notificationIntent.addCategory(type); //make this unique!

		PendingIntent pendingIntent= null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_UPDATE_CURRENT so that scheduling a type again carries the new notification.
			pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getBroadcast(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Multiplying by 1000L keeps the product in long, so large second counts do not overflow
		// int.
		int secondsInFuture = args.getInt("secondsInFuture");
		// For example, 3600 gives +3,600,000 ms. ELAPSED_REALTIME does not wake the device.
		long futureInMillis = SystemClock.elapsedRealtime() + (secondsInFuture * 1000L);
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The type is recorded only after the alarm is set.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
		setScheduledCategory(type);
		return true;
	}

	private Notification buildNotification(final JSONObject args) throws JSONException{

		// Constructing the content intent
		String type = args.getString("type");
		// SINGLE_TOP makes a tap with the activity already on top reach onNewIntent instead of
		// creating another instance.
		Intent intent = new Intent(this.activity, this.activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TYPE_EXTRA, type);

		// Defaults to "general"; the same id is used for the channel and the builder, so they
		// always match.
		String channelId = args.optString("channelID", "general");
		
		//for apis 26 and above we need to have a channel
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not make a second one; on Android it
			// only updates the name and description.
			CharSequence name = args.optString("channelName", "general");
			String description = args.optString("channelDescription", "");
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			// Configure the notification channel.
			mChannel.setDescription(description);
			mChannel.enableVibration(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager systemService = this.activity.getSystemService(NotificationManager.class);
			systemService.createNotificationChannel(mChannel);
		}


		PendingIntent pendingIntent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Extras are not part of PendingIntent identity, so type.hashCode() as the request
			// code keeps each type's content intent, and its type extra, separate.
			pendingIntent = PendingIntent.getActivity(this.activity, type.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(this.activity, type.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Creating notification object
		Notification notification = new NotificationCompat.Builder(this.activity, channelId)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(smallIconResourceID)
				.setLargeIcon(BitmapFactory.decodeResource(this.activity.getResources(), largeIconResourceID))
				.setContentTitle(args.getString("title"))
				.setContentText(args.getString("text"))
				.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
				.setContentIntent(pendingIntent)
				.build();
		return notification;
	}
	
	/**
	 * Cancelling needs a PendingIntent equal to the scheduled one: the same target class, category
	 * and request code 0. The extras can be left out. Always returns true.
	 */
	private boolean unscheduleNotificationOfType(String type)
	{
		Intent notificationIntent = new Intent(this.activity, NotificationPublisher.class);
		notificationIntent.addCategory(type); //must use the category for both set and cancel!
		//cancel the alarm
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getBroadcast(this.activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getBroadcast(this.activity, 0, notificationIntent, 0);
		}
		manager.cancel(pendingIntent);
		return true;
	}
	
	private boolean unscheduleAll()
	{
		Set<String> scheduledCategories = getAllScheduledCategories();
		// Null when no type was ever recorded; both null and empty skip the loop.
		if ( (scheduledCategories != null) && (scheduledCategories.size() > 0) )
		{
			for (String category : scheduledCategories)
			{
				unscheduleNotificationOfType(category);
			}
		}
		
		//clear saved preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		SharedPreferences.Editor ed = sp.edit();
		ed.remove(SCHEDULED_TASKS_KEY);
		// commit writes synchronously and returns whether the key's removal was stored.
		return ed.commit();
	}

	private boolean setScheduledCategory(String category)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		String key = SCHEDULED_TASKS_KEY;
		// copy, as the set returned by getStringSet must not be modified
		Set<String> scheduledValues = new HashSet<String>(sp.getStringSet(key, new HashSet<String>()));
		SharedPreferences.Editor ed = sp.edit();
		// Set semantics keep a type scheduled twice recorded only once.
		scheduledValues.add(category);
		ed.putStringSet(key, scheduledValues);
		return ed.commit();
	}

	private Set<String> getAllScheduledCategories()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
		String key = SCHEDULED_TASKS_KEY;
		// A null default, rather than an empty set, is what lets unscheduleAll tell that nothing
		// was recorded.
		Set<String> scheduledValues = sp.getStringSet(key, null);
		return scheduledValues;
	}
}
