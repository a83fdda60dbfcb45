package com.taldevik.acecasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;
import com.telvator.cobra.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import casinoserver.CasinoServer;

/** LocalNotif (+ NotificationPublisher) and PushNotification (+ SAFirebaseMessagingService). */
@RunWith(RobolectricTestRunner.class)
public class NotificationPluginsTest {

    private static Notification fire(Main main, ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        new NotificationPublisher().onReceive(main, broadcast);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.string.app_name);
    }

    @Test
    public void scheduledNotificationIsPostedAtTheAlarmAndATapTellsTheGameItsType() throws Exception {
        ActivityController<Main> controller = Launch.loggedIn();
        Main main = controller.get();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);

        assertEquals("{\"success\":true}", Engine.function("LocalNotif", "scheduleNotification",
            "{\"type\":\"dailyBonus\",\"title\":\"Bonus\",\"text\":\"Your bonus is ready\",\"secondsInFuture\":3600}"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (SystemClock.elapsedRealtime() + 3600_000L)) < 1000);

        Notification notification = fire(main, alarm);
        assertEquals("Your bonus is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("general", notification.getChannelId());

        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("{\"type\":\"dailyBonus\"}", Engine.function("LocalNotif", "launchedFromNotificationType", "{}"));
        Engine.function("LocalNotif", "clearLaunchFromNotification", "{}");
        assertEquals("{}", Engine.function("LocalNotif", "launchedFromNotificationType", "{}"));

        Engine.function("LocalNotif", "unscheduleAll", "{}");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void reschedulingATypeCarriesTheNewTextAndFarAlarmsDoNotOverflow() {
        Main main = Launch.loggedIn().get();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        Engine.function("LocalNotif", "scheduleNotification", "{\"type\":\"spin\",\"title\":\"Spin\",\"text\":\"old\",\"secondsInFuture\":60}");
        Engine.function("LocalNotif", "scheduleNotification", "{\"type\":\"spin\",\"title\":\"Spin\",\"text\":\"new\",\"secondsInFuture\":2592000}");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime() + 2592000L * 1000 - 1000);
        assertEquals("new", fire(main, alarm).extras.getString(Notification.EXTRA_TEXT));

        assertEquals("{\"success\":false}", Engine.function("LocalNotif", "scheduleNotification", "{\"type\":\"spin\"}"));
        Engine.function("LocalNotif", "updateLocalNotificationPermission", "[false]");
        assertEquals("{\"granted\":false}", Engine.function("LocalNotif", "checkLocalNotificationPermission", "{}"));
    }

    @Test
    public void pushMessageBecomesANotificationWhoseTapReachesTheGameAndTheServer() throws Exception {
        CasinoServer server = CasinoServer.start();
        ActivityController<Main> controller = Launch.loggedIn();
        Main main = controller.get();
        int resumes = server.resumes.size();
        Engine.result(Engine.action("PushNotification", "createChannel", "{}"));
        assertEquals(1, Engine.result(Engine.action("PushNotification", "setReadyForPushNotifications", "[true]")).status);

        SAFirebaseMessagingService service = Robolectric.setupService(SAFirebaseMessagingService.class);
        // Two pushes before a tap: the tap carries the second one's data.
        service.onMessageReceived(new RemoteMessage.Builder("casino").addData("title", "Casino")
            .addData("message", "Daily bonus").addData("bfdata", "{\"type\":1,\"gift\":3}").build());
        service.onMessageReceived(new RemoteMessage.Builder("casino").addData("title", "Casino")
            .addData("message", "Free spins inside").addData("bfdata", "{\"type\":1,\"gift\":7}").build());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.string.app_name);
        assertEquals("Free spins inside", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(Engine.await(() -> Engine.lastAction("postPushNotification") != null, 10000));
        assertEquals("{\"type\":1,\"gift\":7}", Engine.lastAction("postPushNotificationData")[1]);
        assertEquals("Free spins inside", new JSONObject(Engine.lastAction("postPushNotification")[1]).getString("message"));
        assertTrue(Engine.await(() -> server.resumes.size() > resumes, 10000));
        JSONObject resume = server.resumes.get(server.resumes.size() - 1);
        assertEquals(main.mComboID, resume.getString("comboID"));
        assertEquals(main.mLoginResponse.getString("characterID"), resume.getString("characterID"));

        JSONObject token = new JSONObject(Engine.result(Engine.action("PushNotification", "getFirebaseToken", "[]")).data);
        assertTrue(token.getString("token").length() > 0);

        Engine.function("PushNotification", "notificationSettings", "{}");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
        assertTrue(new JSONObject(Engine.result(Engine.action("LocalNotif", "registerForNotifications", "[]")).data).has("granted"));
    }
}
