package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;

/**
 * Starting services without letting a refusal (e.g. a background start) end the caller.
 */
public class IntentUtils
{
    private static final String TAG = IntentUtils.class.getSimpleName();

    public static boolean startService(Context context, Intent intent)
    {
        try
        {
            return context.startService(intent) != null;
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to start service " + intent, e);
            return false;
        }
    }
}
