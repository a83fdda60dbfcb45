// Stand-in: the carrier-billing SDK's charge runner (server.ServerCallTask), missing from the sources; written from PaymentPanelActivity's call.
package server;

import android.app.Activity;
import android.os.Handler;

import core.BokuSdk;
import core.Transaction;

import java.util.List;
import java.util.concurrent.Semaphore;

import order.OrderInfo;

import response.ServerResponse;

import result.TransactionResult;

import sms.SmsWatcher;

/**
 * Runs the steps of the service's answer on its own thread and hands the panel the outcome (message 111,
 * or 306 when no step gave one). The stand-in service's only step is CHARGE.
 */
public class ServerCallTask implements Runnable {
    private final Handler handler;
    private final List<String> steps;
    private final Transaction transaction;

    public ServerCallTask(Activity activity, ServerResponse response, Handler handler, SmsWatcher smsWatcher, List<String> steps,
            Semaphore received, OrderInfo orderInfo, Transaction transaction) {
        this.handler = handler;
        this.steps = steps;
        this.transaction = transaction;
    }

    @Override
    public void run() {
        TransactionResult result = null;
        for (String step : steps) {
            if (Thread.currentThread().isInterrupted()) return;
            if ("CHARGE".equals(step)) result = BokuSdk.getInstance().charge(transaction.getTransactionId());
        }
        handler.obtainMessage(result != null ? 111 : 306, result).sendToTarget();
    }
}
