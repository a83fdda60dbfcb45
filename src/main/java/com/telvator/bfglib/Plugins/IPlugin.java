package com.telvator.bfglib.Plugins;

import android.content.Context;

/**
 * A vendor module of the SDK, started with the app's context; false when it is not in use.
 */
public interface IPlugin
{
    String getPluginName();

    boolean initialize(Context context);
}
