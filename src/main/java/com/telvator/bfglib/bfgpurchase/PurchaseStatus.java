/*
 * Holds the outcome of a purchase for one product and turns it into a map or a JSON string with
 * the product id, success, cancel and restored flags, and an error code string. Statuses are
 * cached per product id in a static map keyed by the trimmed, lower-cased id, so repeated
 * getPurchaseStatus calls for the same product return and change one shared object. Google Play
 * Billing response codes and Amazon IAP request statuses are translated into the shared ErrorCode
 * strings through lazily built static tables, and any code missing from a table becomes FAILURE.
 * The static serviceIsStarted flag decides whether a new status starts as BILLING_UNAVAILABLE or
 * UNDEFINED.
 */
package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public class PurchaseStatus {
    /**
     * These are the keys of the map built by toDictionary, and therefore of the JSON produced by
     * toJson.
     */
    public static class Key {
        public static final String ERROR_CODE = "ErrorCode";
        public static final String IS_CANCELED = "IsCanceled";
        public static final String IS_RESTORED = "IsRestored";
        public static final String IS_SUCCESSFUL = "IsSuccessful";
        public static final String PRODUCT_ID = "ProductId";
    }

    /**
     * These are the strings reported under ERROR_CODE, and both translation tables map into them.
     */
    public static class ErrorCode {
        // values are used for mapping
        public static final String VALIDATION_FAILED = "VALIDATION_FAILED";

        // defaults, values should have the same name as Android-side responses
        public static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
        public static final String DEVELOPER_ERROR = "DEVELOPER_ERROR";
        public static final String FAILURE = "FAILURE";
        public static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
        public static final String IN_PROGRESS = "IN_PROGRESS";
        public static final String ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
        public static final String ITEM_NOT_OWNED = "ITEM_NOT_OWNED";
        public static final String ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE";
        public static final String SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
        public static final String SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
        public static final String SERVICE_TIMEOUT = "SERVICE_TIMEOUT";
        public static final String SUCCESS = "SUCCESS";
        public static final String UNDEFINED = "UNDEFINED";
        public static final String USER_CANCELED = "USER_CANCELED";
    }

    private String productId;
    /**
     * getPurchaseStatus compares this with == against ErrorCode.BILLING_UNAVAILABLE, so that check
     * matches only when the field holds the constant itself.
     */
    String errorCode;

    // Google
    static final int VALIDATION_FAILED = -100;

    // Amazon
    static final int AMAZON_USER_CANCELLED = -101;

    /**
     * Statuses are keyed by the normalized product id, and a null or empty id is never stored.
     */
    private static HashMap<String, PurchaseStatus> purchaseStatusForProduct = new HashMap<>();
    /**
     * getPurchaseStatus reads this flag both when it creates a status and when it upgrades a
     * cached one.
     */
    static boolean serviceIsStarted = false;

    /**
     * This is a boxed Boolean, and it goes into the dictionary as IsRestored unchanged.
     */
    Boolean isRestored = false;

    // Constructor that sets the product id and error code.
    PurchaseStatus(String productId, String errorCode) {
        this.productId = productId;
        this.errorCode = errorCode;
    }

    // Returns json representation of this object.
    public String toJson() {
        // Serializes the toDictionary map. For example, a successful purchase of "coins" gives
        // ProductId coins, IsSuccessful true, IsCanceled false, IsRestored false and ErrorCode
        // SUCCESS.
        Gson gson = new Gson();
        HashMap<String, Object> map = this.toDictionary();
        return gson.toJson(map);
    }

    // Returns a PurchaseStatus object based on a product
    static PurchaseStatus getPurchaseStatus(String productId) {
        // Normalizing lets " Coins " and "coins" share one cache entry, and lower-casing uses the
        // default locale.
        if (!bfgTextUtils.isEmpty(productId)) {
            productId = productId.trim().toLowerCase(Locale.getDefault());
        }

        PurchaseStatus purchaseStatus = purchaseStatusForProduct.get(productId);
        if (purchaseStatus == null) {
            // If EnableBillingService failed, the errorCode will be BILLING_UNAVAILABLE, if it was not called
            // or it succeeded, the errorCode will be UNDEFINED.
            String errorCode = ErrorCode.UNDEFINED;
            if (!serviceIsStarted) {
                // EnableBillingService was not called or it failed to start the service. Either case,
                // set the errorCode to BILLING_UNAVAILABLE.
                errorCode = ErrorCode.BILLING_UNAVAILABLE;
            }

            // A null or empty id still gets a fresh status but is not cached, so each such call
            // returns a new object.
            purchaseStatus = new PurchaseStatus(productId, errorCode);
            if (!bfgTextUtils.isEmpty(productId)) {
                purchaseStatusForProduct.put(productId, purchaseStatus);
            }
        }

        // If error code is BILLING_UNAVAILABLE and EnableBillingService succeeds, change
        // it to error message to UNDEFINED
        if (purchaseStatus.errorCode == ErrorCode.BILLING_UNAVAILABLE && serviceIsStarted) {
            purchaseStatus.errorCode = ErrorCode.UNDEFINED;
        }

        return purchaseStatus;
    }

    // Method for converting response from vending library to a readable string.
    void translateGoogleResponseCodeToErrorCode(int responseCode) {
        // Overwrites any earlier code, and a response code missing from the table becomes FAILURE.
        errorCode = getErrorCodeForGoogleResponseCode(responseCode);
    }

    void translateAmazonResponseCodeToErrorCode(Integer requestStatus) {
        // The Integer is unboxed for the int parameter, so a null requestStatus throws
        // NullPointerException.
        errorCode = getErrorCodeForAmazonRequestStatus(requestStatus);
    }

    // Returns dictionary representation of object.
    HashMap<String, Object> toDictionary() {
        HashMap<String, Object> dictionary = new HashMap<>();
        dictionary.put(Key.PRODUCT_ID, productId);
        // Both flags are derived from errorCode, which must be non-null here: SUCCESS sets
        // IsSuccessful, USER_CANCELED sets IsCanceled, and UNDEFINED leaves both false.
        dictionary.put(Key.IS_SUCCESSFUL, errorCode.equals(ErrorCode.SUCCESS));
        dictionary.put(Key.IS_CANCELED, errorCode.equals(ErrorCode.USER_CANCELED));
        dictionary.put(Key.IS_RESTORED, isRestored);
        dictionary.put(Key.ERROR_CODE, errorCode);
        return dictionary;
    }

    /**
     * Built on first use and shared by all instances.
     */
    private static HashMap<Integer, String> googleResponseCodeToErrorCode = null;

    private String getErrorCodeForGoogleResponseCode(int responseCode) {
        if (googleResponseCodeToErrorCode == null) {
            googleResponseCodeToErrorCode = new HashMap<>();
            googleResponseCodeToErrorCode.put(BillingResponseCode.BILLING_UNAVAILABLE, ErrorCode.BILLING_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(BillingResponseCode.DEVELOPER_ERROR, ErrorCode.DEVELOPER_ERROR);
            googleResponseCodeToErrorCode.put(BillingResponseCode.ERROR, ErrorCode.FAILURE);
            googleResponseCodeToErrorCode.put(BillingResponseCode.FEATURE_NOT_SUPPORTED, ErrorCode.FEATURE_NOT_SUPPORTED);
            googleResponseCodeToErrorCode.put(BillingResponseCode.ITEM_ALREADY_OWNED, ErrorCode.ITEM_ALREADY_OWNED);
            googleResponseCodeToErrorCode.put(BillingResponseCode.ITEM_NOT_OWNED, ErrorCode.ITEM_NOT_OWNED);
            googleResponseCodeToErrorCode.put(BillingResponseCode.ITEM_UNAVAILABLE, ErrorCode.ITEM_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(BillingResponseCode.OK, ErrorCode.SUCCESS);
            googleResponseCodeToErrorCode.put(BillingResponseCode.SERVICE_DISCONNECTED, ErrorCode.SERVICE_DISCONNECTED);
            googleResponseCodeToErrorCode.put(BillingResponseCode.SERVICE_TIMEOUT, ErrorCode.SERVICE_TIMEOUT);
            googleResponseCodeToErrorCode.put(BillingResponseCode.SERVICE_UNAVAILABLE, ErrorCode.SERVICE_UNAVAILABLE);
            googleResponseCodeToErrorCode.put(BillingResponseCode.USER_CANCELED, ErrorCode.USER_CANCELED);
            // The local VALIDATION_FAILED code (-100) maps to its own error string alongside the
            // library codes.
            googleResponseCodeToErrorCode.put(VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);
        }

        // For example, BillingResponseCode.OK gives SUCCESS, and any code not in the table gives
        // FAILURE.
        String errorCode = googleResponseCodeToErrorCode.get(responseCode);
        if (errorCode == null) {
            errorCode = ErrorCode.FAILURE;
        }
        return errorCode;
    }

    private static HashMap<Integer, String> amazonRequestStatusToErrorCode = null;

    private String getErrorCodeForAmazonRequestStatus(int requestStatus) {
        if (amazonRequestStatusToErrorCode == null) {
            amazonRequestStatusToErrorCode = new HashMap<>();
            // The keys are enum ordinals, so callers must pass the ordinal of a RequestStatus
            // value.
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.ALREADY_PURCHASED.ordinal(), ErrorCode.ITEM_ALREADY_OWNED);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.FAILED.ordinal(), ErrorCode.FAILURE);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.INVALID_SKU.ordinal(), ErrorCode.ITEM_UNAVAILABLE);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.NOT_SUPPORTED.ordinal(), ErrorCode.FEATURE_NOT_SUPPORTED);
            amazonRequestStatusToErrorCode.put(PurchaseResponse.RequestStatus.SUCCESSFUL.ordinal(), ErrorCode.SUCCESS);
            // Enum ordinals are never negative, so -100 cannot clash with them.
            amazonRequestStatusToErrorCode.put(PurchaseStatus.VALIDATION_FAILED, ErrorCode.VALIDATION_FAILED);
        }

        String errorCode = amazonRequestStatusToErrorCode.get(requestStatus);
        if (errorCode == null) {
            errorCode = ErrorCode.FAILURE;
        }
        return errorCode;
    }
}
