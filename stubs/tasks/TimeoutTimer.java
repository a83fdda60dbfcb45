// Stand-in: the carrier-billing SDK's payment timeout (tasks.TimeoutTimer), missing from the sources; written from PaymentPanelActivity's calls.
package tasks;

import android.os.Handler;

/** When the payment's wait runs out, asks the panel to fetch the transaction's outcome (message 109). */
public class TimeoutTimer {
    private final long timeoutMillis;
    private final Handler handler;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            handler.obtainMessage(109).sendToTarget();
        }
    };

    public TimeoutTimer(long timeoutMillis, Handler handler) {
        this.timeoutMillis = timeoutMillis;
        this.handler = handler;
    }

    public void start() {
        handler.postDelayed(timeout, timeoutMillis);
    }

    public void cancel() {
        handler.removeCallbacks(timeout);
    }
}
