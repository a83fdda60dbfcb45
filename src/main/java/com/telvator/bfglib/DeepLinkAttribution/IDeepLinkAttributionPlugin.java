/*
 * Contract shared by each attribution plugin and by the manager that fans calls out to them,
 * covering enablement, purchase and event logging, deep-link reporting, per-vendor lookups and
 * customer id override.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import java.util.Map;

public interface IDeepLinkAttributionPlugin {

    boolean isEnabled();
    void trackPurchase(double revenueAmount, String revenueCurrency, String inAppProductId, String transactionId);

    void logAnalytic(String eventName);
    void logAnalytic(String eventName, Map<String, Object> attributes);
    void logDeepLink(String url, Map<String, String> parameters, String source, int status);

    String getVendorDeviceId(String vendorName);
    String getDeveloperKey(String vendorName);
    void overrideCustomerID(String customerID);
}
