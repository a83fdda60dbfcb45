/*
 * Connects a Cocos2d-x activity to Google Play Billing for one-time in-app products and reports
 * every outcome to caller callbacks as a JSON string, an error code and a message. init builds a
 * client and starts connecting, but the client is published in the static sBillingClient only
 * after setup reports OK, and it is cleared again on disconnect. requestPurchase checks that the
 * product exists, parks the callback under the product id in sCallbacks and launches the billing
 * flow. The purchases-updated listener created in init later takes that callback out and answers
 * it with JSON built from the purchase and fresh product details. Each purchase seen is cached by
 * token in sPurchases so that consumePurchase can find it, and checkPurchases refills that cache
 * from the purchases the account owns. Billing library callbacks hop onto the GL thread before
 * they touch the static state or call back, and because that state is static it is shared by every
 * instance.
 */
package com.taldevik.acecasino.purchasing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telvator.bfglib.UDIDManager;
import com.telvator.cobra.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class GoogleInAppPurchaseManager implements InAppPurchaseManager {
    private static final String TAG = "GoogleInAppPurchaseManager";
    private Cocos2dxActivity mActivity;
    /**
     * Null means billing is not usable, and every public entry point checks it before calling the
     * library. It is set only when setup finishes with OK, and it is cleared by a disconnect or by
     * destroy.
     */
    private static BillingClient sBillingClient = null;
    /**
     * Request code for the sync settings screen that the not-ready dialog opens.
     * handleActivityResult matches it in order to rebuild the client.
     */
    private static int sLoginRequestCode = 19999;
    /**
     * Holds one waiting callback per product id. A second requestPurchase for the same id before
     * the first resolves overwrites the earlier callback, which is then never called. An entry
     * leaves the map when a successful update for that id arrives, and all entries are dropped
     * after an error update.
     */
    private static HashMap<String, PurchaseCallback> sCallbacks = new HashMap<>();
    /**
     * Filled by successful purchase updates and by checkPurchases, and an entry is removed only
     * after a successful consume.
     */
    private static HashMap<String, Purchase> sPurchases = new HashMap<>();      // tokens, Purchases
    /**
     * Holds the text of the last setup or disconnect failure, is reset to empty when setup
     * succeeds, and is appended to every not-ready message.
     */
    private static String sBillingError = "";

    /**
     * Lets the activity tell whether a result belongs to the login settings screen that
     * billingNotReady opens.
     */
    public static boolean hasRequestCode(int requestCode) {
        return requestCode == sLoginRequestCode;
    }

    /**
     * Builds the record that success callbacks receive. If any field throws, the exception is
     * recorded and logged, and the partly filled object is still returned instead of failing the
     * caller.
     */
    private static JSONObject jsonDataForProductDetails(Purchase purchase, ProductDetails productDetails) {
        JSONObject jsonData = new JSONObject();
        try {
            // Most of these are easy to find because the billing library gets
            // them from the play service when you query for a product
            jsonData.put("price_currency_code", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            jsonData.put("title", productDetails.getTitle());
            jsonData.put("description", productDetails.getDescription());
            jsonData.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            // Price in millionths of the currency unit, so a price of 1.99 arrives as 1990000.
            jsonData.put("priceMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());

            // purchaseData and signature are needed for verification
            jsonData.put("purchaseData", purchase.getOriginalJson());
            jsonData.put("data", purchase.getSignature());

            // The key is left out entirely when UDIDManager returns null.
            if (UDIDManager.bfgUDID() != null) {
                jsonData.put("bfgUDID", UDIDManager.bfgUDID());
            }
        }
        catch(Exception e) {
            PluginUtil.recordException(e);
            Timber.e(e, "jsonData()");
        }

        return jsonData;
    }

    /**
     * Stores the activity for later dialogs and thread hops, then builds a client and starts the
     * connection. The client cannot be used until onBillingSetupFinished reports OK.
     * handleActivityResult also runs this method again to rebuild billing.
     */
    public void init(Cocos2dxActivity activity){
        mActivity = activity;

        BillingClient billingClient = BillingClient
                .newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // this happens on the billing library thread, so as soon
                        // as possible, get on the glthread

                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The success path needs a ready client as well as an OK result,
                                // because it queries product details for each purchase.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && sBillingClient != null) {
                                    for (Purchase purchase : purchases) {
                                        // Every purchase is cached by token, even one with no
                                        // waiting callback, so that it can still be consumed
                                        // later.
                                        sPurchases.put(purchase.getPurchaseToken(), purchase);
                                        // A single purchase can list several product ids, and each
                                        // id resolves its own waiting callback.
                                        for (String productId : purchase.getProducts()){
                                            PurchaseCallback callback = sCallbacks.get(productId);
                                            // A callback exists only while a requestPurchase for
                                            // this id is pending, so any other update just logs
                                            // and moves on.
                                            if (callback == null)  {
                                                Timber.w("onPurchaseUpdated no callback for sku=" + productId);
                                                continue;
                                            }
                                            // The callback is removed before the asynchronous
                                            // query, so a repeated update for the same product
                                            // cannot fire it a second time.
                                            sCallbacks.remove(productId);

                                            // Product details are fetched again here because the
                                            // purchase alone carries no title, description or
                                            // price for the JSON.
                                            QueryProductDetailsParams queryProductDetailsParams =
                                                    QueryProductDetailsParams.newBuilder()
                                                            .setProductList(
                                                                Collections.singletonList(
                                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                                .setProductId(productId)
                                                                                .setProductType(BillingClient.SkuType.INAPP)
                                                                                .build()))
                                                            .build();

                                            sBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                                                    new ProductDetailsResponseListener() {
                                                        @Override
                                                        public void onProductDetailsResponse(BillingResult billingSkuResult, List<ProductDetails> productDetailsList) {
                                                            // The details response also arrives off the GL
                                                            // thread, so it hops back before the callback runs.
                                                            mActivity.runOnGLThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ProductDetails skuResult = null;
                                                                    // On a non-OK response skuResult stays null, and the
                                                                    // purchase is reported as a failure even though it
                                                                    // has already been cached.
                                                                    if (billingSkuResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                        for (ProductDetails details : productDetailsList) {
                                                                            if (productId.equals(details.getProductId())) {
                                                                                skuResult = details;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    if (skuResult == null) {
                                                                        String message = "onPurchaseUpdated skuNotFound error=" + billingSkuResult.getDebugMessage() + " code=" + billingSkuResult.getResponseCode();
                                                                        Timber.e(message);
                                                                        // Failure uses code 1 with an empty JSON object as
                                                                        // the record.
                                                                        callback.onPurchaseResult("{}", 1, message);
                                                                    } else {
                                                                        JSONObject result = jsonDataForProductDetails(purchase, skuResult);
                                                                        Timber.d("onPurchaseUpdated doing callback " + result.toString());
                                                                        // Success uses code 0 and a null message.
                                                                        callback.onPurchaseResult(result.toString(), 0, null);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    }
                                }
                                else {
                                    String message = "onPurchaseUpdated error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();

                                    if (sBillingClient == null) {
                                        message = message + " sBillingClient is null";
                                    }

                                    if (purchases == null) {
                                        message = message + " purchaseList is null";
                                    }

                                    Timber.e(message);

                                    PluginUtil.notify("GoogleInAppPurchaseManager: " + message);

                                    // An error update names no product, so every waiting callback
                                    // is failed, not only the one being bought. USER_CANCELED maps
                                    // to code 2 and every other code to 1, so a user backing out
                                    // of the purchase sheet receives 2.
                                    for (HashMap.Entry<String, PurchaseCallback> entry : sCallbacks.entrySet()) {
                                        PurchaseCallback callback = entry.getValue();
                                        callback.onPurchaseResult("{}", billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? 2 : 1, message);
                                    }
                                    // All callbacks that were just notified are dropped, so a
                                    // later update finds none of them waiting.
                                    sCallbacks = new HashMap<>();
                                }
                            }
                        });
                    }
                })
                .enablePendingPurchases()
                .build();

        // The connection is made asynchronously, so init returns before billing is ready.
        billingClient.startConnection(
                new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // this happens on the billing library thread, so as soon
                    // as possible, get on the glthread

                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                sBillingError = "onBillingSetupFinished: billing result error= " + billingResult.getDebugMessage() + " " + billingResult.getResponseCode();
                                Timber.e(sBillingError);
                            }
                            else {
                                Timber.d("onBillingSetupFinished: Billing ready");
                                // The client is published only at this point, so any requests made
                                // before setup completes take the not-ready path.
                                sBillingClient = billingClient;
                                sBillingError = "";
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // this happens on the billing library thread, so as soon
                    // as possible, get on the glthread

                    mActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Timber.w("onBillingServiceDisconnected");

                            // Nothing in this listener reconnects. Billing stays unavailable until
                            // init runs again, as it does from handleActivityResult.
                            sBillingClient = null;
                            sBillingError = "Billing disconnected";
                        }
                    });
                }
            });
    }

    /**
     * Only the static reference is dropped. Waiting callbacks and cached purchases keep their
     * entries.
     */
    public void destroy() {
        sBillingClient = null;
    }

    /**
     * Shows a login prompt on the UI thread, because AlertDialog has to be built there. It also
     * fails the callback right away with code 1 on the caller's thread, so the callback usually
     * fires before the dialog appears.
     */
    private void billingNotReady(final PurchaseCallback callback) {
        Timber.w("requestPurchase: billing not ready error=" + sBillingError);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                AlertDialog alertDialog = dialog.setTitle("Please Log In")
                        .setMessage("You will need to log into a Google Account before purchase.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The result of this screen comes back through
                                // handleActivityResult under sLoginRequestCode, which rebuilds the
                                // billing client.
                                mActivity.startActivityForResult(new Intent (Settings.ACTION_SYNC_SETTINGS), sLoginRequestCode);
                            }
                        })
                        .setNegativeButton("Cancel", null).create();
                alertDialog.show();
            }
        });

        callback.onPurchaseResult("{}", 1, "BillingClient not ready:" + sBillingError);
    }

    /**
     * Always returns true. Every outcome, including not-ready and product-not-found, is reported
     * through the callback, either right away or after the asynchronous query.
     */
    public boolean requestPurchase(final String purchaseID, String orderID, final PurchaseCallback callback) {
        if (sBillingClient == null) {
            billingNotReady(callback);
            return true;
        }

        // Query to be sure the sku exists
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(purchaseID)
                                                .setProductType(BillingClient.SkuType.INAPP)
                                                .build()))
                        .build();

        sBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                ProductDetails skuResult = null;
                                // A null details list is treated the same as a list with no
                                // matching id.
                                if (productDetailsList != null) {
                                    for (ProductDetails productDetails : productDetailsList) {
                                        Timber.d("requestPurchase: getsku = " + productDetails.getProductId());
                                        if (purchaseID.equals(productDetails.getProductId())) {
                                            skuResult = productDetails;
                                            break;
                                        }
                                    }
                                }

                                // Presence is checked before the response code. So a failed query
                                // that returns an empty list is reported as "sku not found" and
                                // not as a billing error.
                                if (skuResult == null) {
                                    String message = "requestPurchase: sku not found " + purchaseID;
                                    if (productDetailsList == null) {
                                        message = message + " skuDetailsList is null";
                                    }
                                    Timber.e(message);

                                    PluginUtil.notify("GoogleInAppPurchaseManager: " + message);

                                    callback.onPurchaseResult("{}", 1, message);
                                }
                                else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    String message = "requestPurchase: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();

                                    Timber.e(message);
                                    callback.onPurchaseResult("{}", 1, message);
                                }
                                else {
                                    Timber.d("requestPurchase: Requesting Purchase " + purchaseID);

                                    // The callback is registered before the flow launches, so the
                                    // purchases-updated listener from init can find it by product
                                    // id.
                                    sCallbacks.put(purchaseID, callback);

                                    BillingFlowParams billingFlowParams =
                                            BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(
                                                            Collections.singletonList(
                                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                            .setProductDetails(skuResult)
                                                                            .build()))
                                                    .build();

                                    sBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                                    // result delivered to the PurchasesUpdatedListener in init()
                                }
                            }
                        });
                    }
                });

        return true;
    }

    /**
     * Returns false after calling the callback when it fails at once, and true when the
     * asynchronous consume has started. The token must already be in sPurchases, from a purchase
     * update or from checkPurchases during this process.
     */
    public boolean consumePurchase(final String purchaseToken, final PurchaseCallback callback) {
        Timber.d("consumePurchase(): " + purchaseToken);

        // we need the Purchase to consume
        Purchase purchase = sPurchases.get(purchaseToken);

        // The token is checked before readiness, so an unknown token reports "token not found"
        // even while billing is not ready.
        if (purchase == null) {
            String message = "consumePurchase(): token not found " + purchaseToken;
            Timber.e(message);
            callback.onPurchaseResult("{}", 1, message);
            return false;
        }

        if (sBillingClient == null) {
            billingNotReady(callback);
            return false;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        sBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                // this happens on the billing library thread, so as soon
                // as possible, get on the glthread

                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Timber.d("consumePurchase(): success " + purchaseToken);
                            callback.onPurchaseResult("{}", 0, null);
                            // The cache entry is removed only on success, so after a failed
                            // consume the same token can be passed in again.
                            sPurchases.remove(purchaseToken);
                        }
                        else {
                            String message = "consumePurchase(): error " + billingResult.getDebugMessage() + " " + billingResult.getResponseCode();
                            Timber.e(message);
                            callback.onPurchaseResult("{}", 1, message);
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Any result carrying the login request code restarts billing, whatever resultCode says, and
     * true tells the caller the result was handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == sLoginRequestCode) {
            // The old client is dropped before the rebuild, so requests made before the new setup
            // finishes take the not-ready path.
            destroy();
            init(mActivity);
            return true;
        }

        return false;
    }

    /**
     * Reports the one-time purchases the account currently owns as a JSON array of the same
     * records a successful purchase produces, and adds them to sPurchases along the way.
     */
    public void checkPurchases(final MultiPurchaseCallback callback) {
        if (sBillingClient == null) {
            // Failure here returns an empty JSON array with code 1 instead of an empty object.
            callback.onMultiPurchaseResult("[]", 1, "BillingClient not ready:" + sBillingError);
            return;
        }

        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build();

        sBillingClient.queryPurchasesAsync(
                params,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            mActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "checkPurchases: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
                                    Timber.e(message);

                                    callback.onMultiPurchaseResult("[]", 1, message);
                                }
                            });
                        }
                        else {
                            // One product entry is added per product id of each owned purchase, so
                            // two purchases of the same id add that id twice.
                            List<QueryProductDetailsParams.Product> skuList = new ArrayList<> ();

                            for (Purchase purchase : purchases) {
                                for (String productId : purchase.getProducts()) {
                                    skuList.add(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductType(BillingClient.SkuType.INAPP)
                                                    .setProductId(productId)
                                                    .build()
                                    );
                                }
                            }

                            QueryProductDetailsParams.Builder queryProductDetailsParams =
                                    QueryProductDetailsParams.newBuilder()
                                            .setProductList(skuList);

                            // A second query fetches details for every listed product, because the
                            // records need the price and title fields.
                            sBillingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                                    new ProductDetailsResponseListener() {
                                        @Override
                                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                                            mActivity.runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        String message = "checkPurchases: billing result error=" + billingResult.getDebugMessage() + " code=" + billingResult.getResponseCode();
                                                        Timber.e(message);

                                                        callback.onMultiPurchaseResult("[]", 1, message);
                                                    }
                                                    else {
                                                        // for each purchase, find the sku and get the json data for it
                                                        JSONArray jsonRecords = new JSONArray();

                                                        for (Purchase purchase : purchases) {
                                                            // Tokens are cached here so that consumePurchase can
                                                            // later handle purchases found this way.
                                                            sPurchases.put(purchase.getPurchaseToken(), purchase);

                                                            for (String productId : purchase.getProducts()) {
                                                                // A product with no matching details adds no record,
                                                                // although its purchase is still cached. A purchase
                                                                // listing two found ids adds two records.
                                                                for (ProductDetails productDetails : skuDetailsList) {
                                                                    if (productId.equals(productDetails.getProductId())) {
                                                                        JSONObject result = jsonDataForProductDetails(purchase, productDetails);
                                                                        Timber.d("checkPurchases: found a purchase " + result);
                                                                        jsonRecords.put(result);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        Timber.d("checkPurchases: found pending purchases" + jsonRecords);
                                                        // Code 0 is reported even when the array is empty,
                                                        // meaning nothing is owned.
                                                        callback.onMultiPurchaseResult(jsonRecords.toString(), 0, null);
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                }
        );
    }
}
