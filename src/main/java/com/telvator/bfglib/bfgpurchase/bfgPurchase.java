package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgAppUtils;

import java.util.Hashtable;

/**
 * The SDK's side of a purchase: the store in use, and the start of a purchase, told to the SDK's
 * parts as "NOTIFICATION_PURCHASE_STARTED" with the product id. The store itself is the game's
 * (its purchasing plugin); the SDK keeps no product catalogue, so it has no product information.
 */
public class bfgPurchase
{
    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";

    private static bfgPurchase sInstance;

    public static synchronized bfgPurchase sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgPurchase();
        }
        return sInstance;
    }

    public String getAppstoreName()
    {
        return bfgAppUtils.getAppStoreName();
    }

    /** "priceMicros" and "currency" of a product, or null when unknown. */
    public Hashtable<String, Object> productInformation(String productId)
    {
        return null;
    }

    public boolean canStartPurchase(String productId)
    {
        return productId != null && !productId.isEmpty();
    }

    public void beginPurchase(String productId)
    {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(NOTIFICATION_PURCHASE_STARTED, productId), 0);
    }
}
