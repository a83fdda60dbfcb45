// Stand-in: the carrier-billing SDK's payment request task (tasks.PaymentTask), missing from the sources; written from PaymentPanelActivity's calls.
package tasks;

import android.os.Handler;

import core.BokuSdk;
import core.Transaction;

import order.OrderInfo;

import response.ServerResponse;

/**
 * Sends the panel's request parameters to the billing service and hands the answer to the panel:
 * message 102 with the purchase page, or 306 with the service's refusal.
 */
public class PaymentTask extends PaymentTaskBase {
    private final Transaction transaction;
    private final Handler handler;

    public PaymentTask(OrderInfo orderInfo, Transaction transaction, Handler handler) {
        this.transaction = transaction;
        this.handler = handler;
    }

    @Override
    protected ServerResponse doInBackground(String... params) {
        return BokuSdk.getInstance().prepare(params[0]);
    }

    @Override
    protected void onPostExecute(ServerResponse response) {
        if (response.getRefusal() != null) {
            handler.obtainMessage(306, response.getRefusal()).sendToTarget();
            return;
        }
        transaction.setTransactionId(response.getProperty("transaction-id"));
        handler.obtainMessage(102, response).sendToTarget();
    }
}
