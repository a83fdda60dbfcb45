/*
 * Fans each attribution call out to a list of plugins that the plugin factory builds from the base
 * context, and presents the whole list as one IDeepLinkAttributionPlugin. initialize fills the
 * list on the single static instance and then opens the gateway. getInstance calls waitUntilOpen
 * on that gateway before handing the instance out. Void calls go to every plugin in list order,
 * lookups return the first non-null answer, and isEnabled combines the answers of all plugins.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeepLinkAttributionMgr implements IDeepLinkAttributionPlugin {
    public static final String VENDOR_NAME_APPS_FLYER = "AppsFlyer";
    private static final String TAG = "DeepLinkAttributionMgr";

    private static final DeepLinkAttributionMgr sInstance = new DeepLinkAttributionMgr();
    private static final Gateway sGateway = new Gateway(TAG);

    /**
     * Assigned only by initialize; every forwarding method below iterates it, so it must be set
     * before any of them runs.
     */
    private List<IDeepLinkAttributionPlugin> mPlugins;

    public static DeepLinkAttributionMgr getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public static void initialize() {
        Context context = bfgManager.getBaseContext();
        sInstance.mPlugins = new DeepLinkAttributionPluginFactory().getPlugins(context);
        sGateway.open();
    }

    private DeepLinkAttributionMgr() {}

// #pragma - IDeepLinkAttributionPlugin

    @Override
    public boolean isEnabled() {
        // Without this check an empty list would report true, because the loop below would never
        // run.
        if (mPlugins.size() == 0) { return false; }

        boolean enabled = true;
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            // && short-circuits, so once one plugin reports false the rest are not asked; for
            // answers true, false, true the result is false and the third plugin is skipped.
            enabled = enabled && plugin.isEnabled();
        }
        return enabled;
    }

    @Override
    public void trackPurchase(double revenueAmount, String revenueCurrency, String inAppProductId, String transactionId) {
        // If any nullParameter check returns true, no plugin sees the purchase; revenueAmount is
        // passed through unchecked.
        if(bfgAssert.nullParameter(revenueCurrency, "currency")
                || bfgAssert.nullParameter(inAppProductId, "productId")
                || bfgAssert.nullParameter(transactionId, "transactionId")) {
            return;
        }
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            plugin.trackPurchase(revenueAmount, revenueCurrency, inAppProductId, transactionId);
        }
    }

    @Override
    public void logAnalytic(String eventName) {
        // Plugins get a fresh empty map rather than null through the two-argument form.
        logAnalytic(eventName, new HashMap<String, Object>());
    }

    @Override
    public void logAnalytic(String eventName, Map<String, Object> attributes) {
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            plugin.logAnalytic(eventName, attributes);
        }
    }

    @Override
    public void logDeepLink(String url, Map<String, String> parameters, String source, int status) {
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            plugin.logDeepLink(url, parameters, source, status);
        }
    }

    @Override
    public String getVendorDeviceId(String vendorName) {
        // Plugins are asked in list order and the first non-null id wins; null means no plugin
        // answered or the list is empty.
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            String deviceId = plugin.getVendorDeviceId(vendorName);
            if(deviceId != null) return deviceId;
        }
        return null;
    }

    @Override
    public String getDeveloperKey(String vendorName) {
        // Same first-non-null rule as getVendorDeviceId.
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            String developerKey = plugin.getDeveloperKey(vendorName);
            if(developerKey != null) return developerKey;
        }
        return null;
    }

    @Override
    public void overrideCustomerID(String customerId) {
        for (IDeepLinkAttributionPlugin plugin : mPlugins) {
            plugin.overrideCustomerID(customerId);
        }
    }
}
