/*
 * Stand-in for Play Billing's client (com.android.billingclient.api.BillingClient), not project code.
 * The stand-in store connects, but its catalogue is empty and nothing is ever paid: a purchase flow
 * ends as cancelled by the user, unless a test's own calls put a product on sale (addProductForTest)
 * and approve the payment (approvePaymentsForTest). Paid purchases stay owned until consumed.
 * Listeners are answered on a thread of the store's, as the library answers on its own.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BillingClient {
    private static final Map<String, ProductDetails> sCatalogue = new ConcurrentHashMap<>();
    private static final List<Purchase> sOwned = new CopyOnWriteArrayList<>();
    private static volatile boolean sPaymentsApproved = false;
    private static final ExecutorService sStore = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "billing-stub");
        t.setDaemon(true);
        return t;
    });

    private final PurchasesUpdatedListener listener;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product on sale in the stand-in store; only tests call this. */
    public static void addProductForTest(ProductDetails details) {
        sCatalogue.put(details.getProductId(), details);
    }

    /** The user pays for the purchase flows that follow; only tests call this. */
    public static void approvePaymentsForTest(boolean approved) {
        sPaymentsApproved = approved;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        sStore.execute(() -> {
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        sStore.execute(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = sCatalogue.get(product.getProductId());
                if (details != null) found.add(details);
            }
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<ProductDetails> products = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            products.add(p.getProductDetails());
        }
        sStore.execute(() -> {
            if (!sPaymentsApproved) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                return;
            }
            List<Purchase> purchases = new ArrayList<>();
            for (ProductDetails details : products) {
                try {
                    JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", activity.getPackageName())
                        .put("productIds", new JSONArray().put(details.getProductId()))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", UUID.randomUUID().toString());
                    Purchase purchase = new Purchase(json.toString(), "stub-signature");
                    sOwned.add(purchase);
                    purchases.add(purchase);
                } catch (JSONException e) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
                    return;
                }
            }
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        sStore.execute(() -> {
            for (Purchase purchase : sOwned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    sOwned.remove(purchase);
                    responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
                    return;
                }
            }
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        sStore.execute(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(sOwned)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
