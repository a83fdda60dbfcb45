package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * The device's internet connection; observers of "BFG_CONNECTIVITY_CHANGED_NOTIFICATION" are told
 * when it changes.
 */
public class bfgConnectivity
{
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTED_WIFI = 1;
    public static final int CONNECTED_MOBILE = 2;
    public static final int CONNECTED_OTHER = 3;

    private static ConnectivityManager manager()
    {
        Context context = bfgManager.getBaseContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** {@link #NOT_CONNECTED} when offline, else the kind of connection. */
    @SuppressWarnings("deprecation")
    public static int connectivityForInternetConnection()
    {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
        {
            return NOT_CONNECTED;
        }
        switch (info.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
                return CONNECTED_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return CONNECTED_MOBILE;
            default:
                return CONNECTED_OTHER;
        }
    }

    /** Starts posting the change notification when networks come and go. */
    static void startMonitoring()
    {
        ConnectivityManager manager = manager();
        if (manager == null)
        {
            return;
        }
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                post();
            }

            @Override
            public void onLost(Network network)
            {
                post();
            }
        });
    }

    private static void post()
    {
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, connectivityForInternetConnection()), 0);
    }
}
