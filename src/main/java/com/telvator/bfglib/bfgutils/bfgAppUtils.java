package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.telvator.bfglib.bfgManager;

/**
 * Facts about this install: the store it came from and whether this is its first launch.
 */
public class bfgAppUtils
{
    private static final String TAG = bfgAppUtils.class.getSimpleName();
    private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    public static void finishActivity(Activity activity)
    {
        if (activity != null && !activity.isFinishing())
        {
            activity.finish();
        }
    }

    /** The first launch is told by {@link LaunchStateTracker}. */
    public static boolean isFirstLaunchSession()
    {
        return LaunchStateTracker.INSTANCE.getLaunchState() == LaunchStateTracker.LaunchState.FIRST_LAUNCH;
    }

    public static void firstLaunchSessionEnded()
    {
        LaunchStateTracker.INSTANCE.firstLaunchEnded();
    }

    private static String installerPackageName()
    {
        Context context = bfgManager.getBaseContext();
        if (context == null)
        {
            return null;
        }
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        catch (Exception e)
        {
            bfgLog.debug(TAG, "Installer unknown: " + e);
            return null;
        }
    }

    /** "amazon" for an install from the Amazon Appstore, "play" otherwise. */
    public static String getAppStoreName()
    {
        return AMAZON_INSTALLER.equals(installerPackageName()) ? "amazon" : "play";
    }

    public static boolean wasInstalledFromGoogle()
    {
        return GOOGLE_PLAY_INSTALLER.equals(installerPackageName());
    }
}
