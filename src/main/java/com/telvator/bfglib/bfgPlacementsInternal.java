package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the game's placements (named moments, e.g. "level_complete") to the providers that show
 * something for them (interstitials). While placements are suppressed (e.g. one is showing), a
 * provider may defer one; deferred placements are logged again once the app comes back.
 */
public class bfgPlacementsInternal
{
    private static final String TAG = bfgPlacementsInternal.class.getSimpleName();
    private static final String DEBUG_MODE_SETTING = "bfg_placements_debug_mode";

    public interface PlacementProvider
    {
        boolean isPresenting();

        void logPlacement(String placement);

        boolean isEnabled();

        void onPause();

        void onResume(Activity parentActivity);
    }

    private static final List<PlacementProvider> sProviders = new ArrayList<>();
    private static final List<Object[]> sDeferred = new ArrayList<>();
    private static final bfgPlacementsInternal sObserver = new bfgPlacementsInternal();

    public static void registerProvider(PlacementProvider provider)
    {
        synchronized (sProviders)
        {
            if (sProviders.isEmpty())
            {
                NSNotificationCenter.defaultCenter().addObserver(sObserver, "onAppPause", bfgManager.BFG_NOTIFICATION_APP_PAUSE, null);
                NSNotificationCenter.defaultCenter().addObserver(sObserver, "onAppResume", bfgManager.BFG_NOTIFICATION_APP_RESUME, null);
            }
            if (!sProviders.contains(provider))
            {
                sProviders.add(provider);
            }
        }
    }

    /** The game reached a placement: each enabled provider that is not showing one gets it. */
    public static void logPlacement(String placement)
    {
        List<PlacementProvider> providers;
        synchronized (sProviders)
        {
            providers = new ArrayList<>(sProviders);
        }
        for (PlacementProvider provider : providers)
        {
            if (provider.isEnabled() && !provider.isPresenting())
            {
                provider.logPlacement(placement);
            }
            else
            {
                bfgLog.debug(TAG, "Placement " + placement + " not handed to " + provider);
            }
        }
    }

    public static boolean placementsAreSuppressed()
    {
        return bfgGameReporting.sharedInstance().getSuppressPlacement();
    }

    public static void deferPlacement(String placement, PlacementProvider provider)
    {
        synchronized (sDeferred)
        {
            sDeferred.add(new Object[]{placement, provider});
        }
    }

    public static boolean getDebugMode()
    {
        return bfgSettings.getBoolean(DEBUG_MODE_SETTING, false);
    }

    public void onAppPause(NSNotification notification)
    {
        synchronized (sProviders)
        {
            for (PlacementProvider provider : sProviders)
            {
                provider.onPause();
            }
        }
    }

    public void onAppResume(NSNotification notification)
    {
        Activity parent = bfgManager.getParentViewController();
        synchronized (sProviders)
        {
            for (PlacementProvider provider : sProviders)
            {
                provider.onResume(parent);
            }
        }
        List<Object[]> deferred;
        synchronized (sDeferred)
        {
            deferred = new ArrayList<>(sDeferred);
            sDeferred.clear();
        }
        for (Object[] entry : deferred)
        {
            PlacementProvider provider = (PlacementProvider) entry[1];
            if (!placementsAreSuppressed() && provider.isEnabled() && !provider.isPresenting())
            {
                provider.logPlacement((String) entry[0]);
            }
        }
    }
}
