// Stand-in: the carrier-billing SDK's entry (core.BokuSdk) and the billing service it talks to, missing from the sources (the SDK is not served).
package core;

import android.net.Uri;
import android.text.TextUtils;

import com.garsafen.mobile.android.TransactionResults;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import response.ServerResponse;

import result.TransactionResult;

/**
 * The SDK's version and build, and a plain stand-in for the carrier-billing service: it takes a panel's
 * order, refuses an incomplete one, gives it a transaction id and the purchase page's texts, and answers
 * its charge unpaid (there is no carrier here to bill).
 */
public class BokuSdk {
    private static final BokuSdk INSTANCE = new BokuSdk();
    private static final String[] REQUIRED = {"merchant-id", "api-key", "product-description", "price-inc-salestax"};

    private final Map<String, Uri> orders = new ConcurrentHashMap<>();
    private final Map<String, TransactionResult> charges = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);

    public static BokuSdk getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "3 (stand-in)";
    }

    public String getBuildId() {
        return "stand-in";
    }

    /** The service's panel pages; the stand-in's panel draws plain views and loads none. */
    public String getBaseUrl() {
        return "https://panel.carrier-billing.example";
    }

    /** Takes the panel's URL-encoded order: the purchase page under a new transaction id, or a refusal. */
    public ServerResponse prepare(String requestParams) {
        Uri order = Uri.parse("?" + requestParams);
        ServerResponse response = new ServerResponse();
        String refusal = refusal(order);
        if (refusal != null) {
            response.setRefusal(TransactionResults.of(TransactionResults.INVALID_ORDER, refusal, "Payment Not Possible", refusal));
            return response;
        }
        String id = String.valueOf(lastId.incrementAndGet());
        orders.put(id, order);
        response.putProperty("transaction-id", id);
        response.putProperty("client-progress", "purchase");
        response.putParameter("skip-final-page", "false");
        response.getSteps().add("CHARGE");
        response.putMessage("HEADER_CONFIRM_PAYMENT", "Confirm Payment");
        response.putMessage("PURCHASE_MESSAGE", "Do you want to buy " + order.getQueryParameter("product-description") + " for "
                + price(order) + "? It will be charged to your mobile phone bill.");
        response.putMessage("BUY_BUTTON_LC", "Buy");
        response.putMessage("CANCEL", "Cancel");
        return response;
    }

    /** Charges the transaction once; a second charge answers the first one's result. */
    public TransactionResult charge(String transactionId) {
        final Uri order = orders.get(transactionId);
        if (order == null) return unknown(transactionId);
        return charges.computeIfAbsent(transactionId, id -> unpaid(order));
    }

    /** The transaction's outcome: its charge's result, or unpaid while it was never charged. */
    public TransactionResult status(String transactionId) {
        Uri order = orders.get(transactionId);
        if (order == null) return unknown(transactionId);
        TransactionResult charged = charges.get(transactionId);
        return charged != null ? charged : unpaid(order);
    }

    private static TransactionResult unpaid(Uri order) {
        return TransactionResults.of(TransactionResults.NOT_CHARGED, "Not charged: no carrier billing here", "Payment Not Completed",
                "Your payment for " + order.getQueryParameter("product-description") + " (" + price(order)
                        + ") was not completed. You have not been charged.");
    }

    private static TransactionResult unknown(String transactionId) {
        String message = "Unknown transaction " + transactionId;
        return TransactionResults.of(TransactionResults.INVALID_ORDER, message, "Payment Not Possible", message);
    }

    private static String refusal(Uri order) {
        for (String name : REQUIRED) {
            if (TextUtils.isEmpty(order.getQueryParameter(name))) return "The order has no " + name + ".";
        }
        String price = order.getQueryParameter("price-inc-salestax");
        try {
            if (new BigDecimal(price).signum() <= 0) return "The price " + price + " is not above zero.";
        } catch (NumberFormatException e) {
            return "The price " + price + " is not a decimal number.";
        }
        return null;
    }

    private static String price(Uri order) {
        String currency = order.getQueryParameter("currency");
        return order.getQueryParameter("price-inc-salestax") + (TextUtils.isEmpty(currency) ? "" : " " + currency);
    }
}
