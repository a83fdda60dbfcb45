package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app notifications the startup settings deliver, kept for the game's session.
 */
public class bfgNotificationUI
{
    private static final String TAG = bfgNotificationUI.class.getSimpleName();
    private static bfgNotificationUI sInstance;

    private final List<Object> mNotifications = new ArrayList<>();

    public static synchronized bfgNotificationUI sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgNotificationUI();
        }
        return sInstance;
    }

    public synchronized void addNewNotifications(List<?> notifications)
    {
        for (Object notification : notifications)
        {
            if (!mNotifications.contains(notification))
            {
                mNotifications.add(notification);
            }
        }
        bfgLog.debug(TAG, mNotifications.size() + " notifications");
    }
}
