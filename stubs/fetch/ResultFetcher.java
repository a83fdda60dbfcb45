// Stand-in: the carrier-billing SDK's result query (fetch.ResultFetcher), missing from the sources; written from PaymentPanelActivity's call.
package fetch;

import android.app.Activity;
import android.os.Handler;

import core.BokuSdk;
import core.Transaction;

import order.OrderInfo;

import response.ServerResponse;

/** Asks the service for the transaction's outcome (after the panel's wait timed out) and hands it to the panel (message 111). */
public class ResultFetcher implements Runnable {
    private final Handler handler;
    private final Transaction transaction;

    public ResultFetcher(Activity activity, Handler handler, OrderInfo orderInfo, Transaction transaction, ServerResponse response) {
        this.handler = handler;
        this.transaction = transaction;
    }

    @Override
    public void run() {
        handler.obtainMessage(111, BokuSdk.getInstance().status(transaction.getTransactionId())).sendToTarget();
    }
}
