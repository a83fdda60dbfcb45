/*
 * Declares the purchase interface the game calls: start and stop billing, buy, consume, handle
 * activity results and list owned purchases, all answered through callbacks.
 */
package com.taldevik.acecasino.purchasing;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

public interface InAppPurchaseManager {
    interface PurchaseCallback {
        /**
         * GoogleInAppPurchaseManager passes 0 for success, 1 for failure and 2 for a user cancel.
         */
        void onPurchaseResult(String records, int error, String errorMessage);
    }

    interface MultiPurchaseCallback {
        void onMultiPurchaseResult(String records, int error, String errorMessage);
    }

    void init(Cocos2dxActivity activity);
    void destroy();
    boolean requestPurchase(final String purchaseID, String orderID, final PurchaseCallback pc);
    boolean consumePurchase(final String purchaseToken, final PurchaseCallback pc);
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    void checkPurchases(final MultiPurchaseCallback pc);
}
