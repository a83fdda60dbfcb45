package com.telvator.bfglib.DeepLinkAttribution;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the deep-link attribution plugins: each vendor plugin is started, and those that are in
 * use (enabled in bfg_config.json) are returned.
 */
public class DeepLinkAttributionPluginFactory
{
    private static final String TAG = DeepLinkAttributionPluginFactory.class.getSimpleName();

    public DeepLinkAttributionPluginFactory()
    {
    }

    public List<IDeepLinkAttributionPlugin> getPlugins(Context context)
    {
        List<IDeepLinkAttributionPlugin> plugins = new ArrayList<>();
        DeepLinkAttributionPluginAppsFlyer appsFlyer = new DeepLinkAttributionPluginAppsFlyer();
        if (appsFlyer.initialize(context))
        {
            plugins.add(appsFlyer);
        }
        else
        {
            bfgLog.debug(TAG, appsFlyer.getPluginName() + " not in use");
        }
        return plugins;
    }
}
