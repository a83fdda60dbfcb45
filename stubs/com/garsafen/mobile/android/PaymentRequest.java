// Stand-in: the carrier-billing SDK's payment request (PaymentRequest), missing from the sources; written from PaymentPanelActivity's and IntentHandlerProviderImpl's calls.
package com.garsafen.mobile.android;

import android.content.Intent;
import android.net.Uri;

import com.garsafen.mobile.api.Common;

import core.Transaction;

import java.util.Map;

/**
 * The game's start intent read into a transaction: its order extras (strings; the price a decimal string
 * such as "0.50") and its flags (OFFLINE_DEMO_MODE, DEBUG_LOGS, booleans).
 */
public class PaymentRequest {
    private static final String PREFIX = "com.garsafen.mobile.android.";
    private static final String[] ORDER_EXTRAS = {
        Common.MERCHANT_ID, Common.API_KEY, Common.SERVICE_ID, Common.CURRENCY, Common.TEST_NETWORK,
        com.garsafen.mobile.api.Transaction.PRODUCT_DESCRIPTION, com.garsafen.mobile.api.Transaction.PRICE_INC_SALES_TAX,
        com.garsafen.mobile.api.Transaction.SUB_MERCHANT_NAME, com.garsafen.mobile.api.Transaction.PARAM,
        com.garsafen.mobile.api.Transaction.TARGET,
    };
    private final Transaction transaction;

    public PaymentRequest(Intent intent) {
        transaction = new Transaction(intent.getBooleanExtra(Common.OFFLINE_DEMO_MODE, false), intent.getBooleanExtra(Common.DEBUG_LOGS, false));
        for (String extra : ORDER_EXTRAS) {
            String value = intent.getStringExtra(extra);
            if (value != null) transaction.putOrderDetail(extra.substring(PREFIX.length()), value);
        }
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /** The order and the subscriber's details, URL-encoded, as the billing service takes them. */
    public String getRequestParams() {
        Uri.Builder params = new Uri.Builder();
        for (Map.Entry<String, String> detail : transaction.getOrderDetails().entrySet()) {
            params.appendQueryParameter(detail.getKey(), detail.getValue());
        }
        append(params, "msisdn", transaction.getMsisdn());
        append(params, "country", transaction.getCountryCode());
        append(params, "mcc", transaction.getMcc());
        append(params, "mnc", transaction.getMnc());
        if (transaction.getDeviceNetwork() != null) append(params, "network", transaction.getDeviceNetwork().getType());
        return params.build().getEncodedQuery();
    }

    private static void append(Uri.Builder params, String name, String value) {
        if (value != null) params.appendQueryParameter(name, value);
    }
}
