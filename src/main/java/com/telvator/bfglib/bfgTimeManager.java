package com.telvator.bfglib;

/**
 * The install's first launch time (kept across launches).
 */
public class bfgTimeManager
{
    private static final String FIRST_LAUNCH_SETTING = "bfg_first_launch_datetime";
    private static bfgTimeManager sInstance;

    public static synchronized bfgTimeManager sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgTimeManager();
        }
        return sInstance;
    }

    /** Milliseconds since the epoch of the first launch, noted at the first ask. */
    public synchronized long getFirstLaunchDateTime()
    {
        long firstLaunch = bfgSettings.getLong(FIRST_LAUNCH_SETTING, 0);
        if (firstLaunch == 0)
        {
            firstLaunch = System.currentTimeMillis();
            bfgSettings.set(FIRST_LAUNCH_SETTING, firstLaunch);
        }
        return firstLaunch;
    }
}
