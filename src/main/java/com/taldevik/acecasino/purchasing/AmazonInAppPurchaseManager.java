/*
 * Runs in-app purchases through Amazon's PurchasingService, and init must be called first because
 * it creates and registers the listener that holds all pending callbacks. Purchase and
 * purchase-update requests return a RequestId at once. The callback is stored under that ID and is
 * invoked and removed when the listener receives the matching response. Receipts become JSON with
 * sku, receipt ID as token, type, purchase time in seconds, package name and version, and
 * apiLevel. Consuming a purchase sends a fulfillment notice and reports success to the callback
 * synchronously.
 */
package com.taldevik.acecasino.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.cobra.PluginUtil;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonInAppPurchaseManager implements InAppPurchaseManager {

    private AmazonPurchaseListener mPurchaseListener;

    @Override
    public void init(Cocos2dxActivity activity) {
         // Every other method uses mPurchaseListener, so it stays null until this runs.
         mPurchaseListener = new AmazonPurchaseListener(activity);
         PurchasingService.registerListener(activity, mPurchaseListener);
    }

    @Override
    public boolean requestPurchase(String sku, String developerPayload, PurchaseCallback callback) {
        RequestId requestId = PurchasingService.purchase(sku);
        mPurchaseListener.putCallback(requestId, callback);
        // The result arrives later through the purchasing listener.
        return true;
    }

    @Override
    public boolean consumePurchase(String token, PurchaseCallback callback) {
        // Tell Amazon the purchase is consumed.
        PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
        // Immediately return success on consume.
        callback.onPurchaseResult("{}", 0, token);
        return true;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The Amazon flow never goes through activity results, so false tells the caller the
        // result was not handled here.
        return false;
    }

    @Override
    public void checkPurchases(MultiPurchaseCallback callback) {
        // Passing true asks for the purchase history from the start rather than only changes since
        // the last request.
        RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        mPurchaseListener.putCallback(requestId, callback);
    }

    @Override
    public void destroy() {
    }

    /**
     * Holds single-purchase and multi-purchase callbacks in two maps keyed by RequestId. Each map
     * is created lazily on its first putCallback.
     */
    private class AmazonPurchaseListener implements PurchasingListener {

        private HashMap<RequestId, PurchaseCallback> mPCallbacks;
        private HashMap<RequestId, MultiPurchaseCallback> mMPCallbacks;
        private String mPackageName;
        private String mVersionName;

        /**
         * The package name and version are read once and stamped on every receipt, and the version
         * falls back to "unknown" when the package lookup fails.
         */
        public AmazonPurchaseListener(Activity activity) {
            mPackageName = activity.getPackageName();
            try {
                mVersionName = activity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                PluginUtil.recordException(e);
                mVersionName = "unknown";
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            // Ignore this callback
        }

        /**
         * The callback is removed before it is used, so each request is answered at most once.
         * Success gives status 0 with purchaseData as a JSON string. Any other status gives 1 plus
         * its text, for example INVALID_SKU gives "invalid sku". If an exception is thrown after
         * the callback is found, it receives status 1 with empty purchaseData.
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            PurchaseCallback callback = null;
            PurchaseResponse.RequestStatus status = null;
            try {
                RequestId requestId = response.getRequestId();
                callback = mPCallbacks.remove(requestId);
                status = response.getRequestStatus();
                if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    JSONObject data = new JSONObject().put("requestId", response.getRequestId()).put("userId", response.getUserData().getUserId());
                    loadFromReceipt(data, response.getReceipt());
                    JSONObject result = new JSONObject();
                    result.put("purchaseData", data.toString());
                    callback.onPurchaseResult(result.toString(), 0, null);
                } else {
                    JSONObject data = new JSONObject().put("requestId", response.getRequestId());
                    JSONObject result = new JSONObject();
                    result.put("purchaseData", data);
                    callback.onPurchaseResult(result.toString(), 1, getStatusString(status));
                }
            } catch (Exception e) {
                PluginUtil.recordException(e);
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    JSONObject result = new JSONObject();
                    try {
                        result.put("purchaseData", data);
                    } catch (JSONException e1) {
                        PluginUtil.recordException(e1);
                    }
                    callback.onPurchaseResult(result.toString(), 1, getStatusString(status));
                }
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            // Ignore this callback
        }

        /**
         * Each receipt becomes an entry with purchaseStatus 0. If any receipt fails to convert,
         * the whole list is dropped and "[]" is delivered, and the callback is removed after it is
         * invoked.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // Pack all receipts up and hand them over for checking.
            RequestId requestId = response.getRequestId();
            List<Receipt> receipts = response.getReceipts();
            JSONArray result = new JSONArray();
            response.getUserData().getUserId();
            for (Receipt r : receipts) {
                try {
                    JSONObject data = new JSONObject().put("requestId", requestId).put("userId", response.getUserData().getUserId());
                    loadFromReceipt(data, r);
                    JSONObject o = new JSONObject();
                    o.put("purchaseData", data.toString());
                    o.put("purchaseStatus", 0);
                    result.put(o);
                } catch (JSONException e) {
                    PluginUtil.recordException(e);
                    result = null;
                    break;
                }
            }
            String s = (result == null ? "[]" : result.toString());
            mMPCallbacks.get(requestId).onMultiPurchaseResult(s, 0, null);
            mMPCallbacks.remove(requestId);
        }

        private void putCallback(RequestId requestId, PurchaseCallback callback) {
            if(mPCallbacks == null) {
                mPCallbacks = new HashMap<RequestId, PurchaseCallback>();
            }
            mPCallbacks.put(requestId, callback);
        }

        private void putCallback(RequestId requestId, MultiPurchaseCallback callback) {
            if(mMPCallbacks == null) {
                mMPCallbacks = new HashMap<RequestId, MultiPurchaseCallback>();
            }
            mMPCallbacks.put(requestId, callback);
        }

        /**
         * The type and time are added only when present. Time is converted from milliseconds to
         * whole seconds, so 1500000000999 becomes 1500000000.
         */
        private void loadFromReceipt(JSONObject data, Receipt receipt) throws JSONException {
            data.put("sku", receipt.getSku());
            data.put("token", receipt.getReceiptId());
            if (receipt.getProductType() != null) {
                data.put("itemType", receipt.getProductType().toString());
            }
            if (receipt.getPurchaseDate() != null) {
                data.put("purchaseTime", receipt.getPurchaseDate().getTime()/1000);
            }
            data.put("packageName", mPackageName);
            data.put("packageVersion", mVersionName);
            data.put("apiLevel", 3);
        }
    }

    /**
     * Turns the Amazon request status into the text passed to callbacks, and any value not listed
     * maps to "unknown".
     */
    private String getStatusString(final PurchaseResponse.RequestStatus status) {
        switch (status) {
            case SUCCESSFUL:
                return "success";
            case FAILED:
                return "failed";
            case INVALID_SKU:
                return "invalid sku";
            case ALREADY_PURCHASED:
                return "already purchased";
            case NOT_SUPPORTED:
                return "not supported";
            default:
                return "unknown";
        }
    }
}
