package com.telvator.bfglib.bfgreporting;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The SDK's crash reporting: logs, keys, exceptions and the user id go to Firebase Crashlytics.
 */
public class bfgCrashlytics
{
    private static bfgCrashlytics sInstance;

    public static synchronized bfgCrashlytics getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgCrashlytics();
        }
        return sInstance;
    }

    public void log(String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void setCustomKey(String key, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public void setCustomKey(String key, boolean value)
    {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, double value)
    {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, float value)
    {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value)
    {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, long value)
    {
        setCustomKey(key, String.valueOf(value));
    }

    public void recordException(Throwable throwable)
    {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public void setUserId(String userId)
    {
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }
}
