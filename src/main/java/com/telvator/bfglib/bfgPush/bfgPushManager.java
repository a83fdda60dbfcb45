package com.telvator.bfglib.bfgPush;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.telvator.bfglib.bfgManager;

/**
 * The state of the app's push notifications.
 */
public class bfgPushManager
{
    public static boolean areNotificationsEnabled()
    {
        Context context = bfgManager.getBaseContext();
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
