/*
 * Receives messaging-service callbacks, turns data messages into system notifications and keeps
 * the registration token in private shared preferences. onNewToken and fetchToken write the token
 * that getToken reads. onMessageReceived passes each data payload to postNotification.
 * postNotification first asks squelchPushNotification whether to suppress it, using the static
 * foreground flag that onResume and onPause toggle. The notification's tap intent opens Main with
 * every data entry copied as a string extra.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class SAFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and written only by onResume and onPause; read when deciding whether to suppress a
     * message.
     */
    private static boolean mInForeground = false;
    private static final String FCM_PREFS_FILE = "FCM_PREFS";
    private static final String FCM_TOKEN_KEY = "FCM_TOKEN";

    @Override
    public void onNewToken(String token) {
        SharedPreferences sharedPref = getSharedPreferences( FCM_PREFS_FILE, Context.MODE_PRIVATE);
        // Uses the same file and key that getToken reads; apply writes asynchronously.
        sharedPref.edit().putString(FCM_TOKEN_KEY, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with a data payload produce a notification here; a message with only a
        // notification part posts nothing from this method.
        if (remoteMessage.getData().size() > 0) {
            postNotification(remoteMessage.getData());
        }
        remoteMessage.getNotification();
    }

    private boolean squelchPushNotification(Map<String, String> data) {
        // The text comes from lp_message when that key exists, otherwise from message; missing or
        // empty text suppresses the notification.
        String message = data.get(data.get("lp_message") == null ? "message" : "lp_message");
        if (message == null || message.isEmpty()) return true;
        // In the foreground, a bfdata JSON with type 0 is suppressed: {"type":0} is hidden and
        // {"type":2} is shown. Unparsable JSON or a missing type leaves messageType at -1, so the
        // message is shown. In the background the type is not checked.
        if (mInForeground && data.get("bfdata") != null) {
            int messageType = -1;

            String bfDataString = data.get("bfdata");
            try {
                JSONObject bfDataJSON = new JSONObject(bfDataString);
                if(bfDataJSON.has("type")) {
                    messageType = bfDataJSON.getInt("type");
                }
            } catch (Exception e) {
            }

            if (messageType == 0) {
                // type 0 messages are not shown while the app is in the foreground
                return true;
            }
        }
        return false;
    }
    private void postNotification(Map<String, String> data) {
        if (squelchPushNotification(data)) return;
        String title = data.get("title");
        String message = data.get(data.get("lp_message") == null ? "message" : "lp_message");
        // Falls back to the "general" channel that createChannel makes by default.
        String channel = data.get("channel") != null ? data.get("channel") : "general";
        String imageUrl = data.get("lp_imageUrl");

        Intent intent = new Intent(this, Main.class);
        // SINGLE_TOP lets a Main already on top receive the intent through onNewIntent instead of
        // starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extras = new Bundle();
        // Every data entry becomes a string extra, so keys such as bfdata and bfg reach the push
        // plugin's handleIntent unchanged.
        for(Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtras(extras);

        PendingIntent pendingIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and higher require a mutability flag; request code 1 is shared, so
            // FLAG_UPDATE_CURRENT gives the one intent the newest notification's extras.
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel);
        notificationBuilder
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (imageUrl != null) {
            // The image is downloaded synchronously before posting. If that throws an IOException
            // or the stream does not decode, the notification is posted without a large icon.
            try {
                Bitmap bitmap;
                URL url = new URL(imageUrl);
                InputStream in = URLConnectionInstrumentation.openConnection(url.openConnection()).getInputStream();
                bitmap = BitmapFactoryInstrumentation.decodeStream(in);
                if (bitmap != null) notificationBuilder.setLargeIcon(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID is fixed, so each new notification replaces the one still showing instead of
        // stacking.
        notificationManager.notify(R.string.app_name, notification);
    }

    static public String getToken( Activity activity ) {
        SharedPreferences sharedPref = activity.getSharedPreferences( FCM_PREFS_FILE, Context.MODE_PRIVATE);
        // Returns null until onNewToken or a successful fetchToken has stored a token.
        return sharedPref.getString(FCM_TOKEN_KEY, null);
    }

    static public void fetchToken( Activity activity, Runnable doneCallback) {

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // doneCallback runs on failure too, without storing anything, so callers
                        // must read getToken again and may get null.
                        if (!task.isSuccessful()) {
                            doneCallback.run();
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        SharedPreferences sharedPref = activity.getSharedPreferences( FCM_PREFS_FILE, Context.MODE_PRIVATE);
                        sharedPref.edit().putString( FCM_TOKEN_KEY, token).apply();
                        doneCallback.run();
                    }
                });
    }

    public static void onPause() {
        mInForeground = false;
    }

    public static void onResume() {
        mInForeground = true;
    }

}
