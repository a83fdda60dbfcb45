// Stand-in: the carrier-billing SDK's payment status poller (tasks.StatusPoller), missing from the sources; written from PanelHandler's and PaymentPanelActivity's calls.
package tasks;

import android.os.Handler;

import com.garsafen.mobile.android.ui.BasePanelView;
import com.garsafen.mobile.android.ui.ViewResult;

/**
 * Shows the panel's status page (message 112) for one poll interval, then ends the view as completed.
 * Its only caller, the offline demo path, has set the payment's result already and has no service to ask.
 */
public class StatusPoller {
    private static final long POLL_INTERVAL_MILLIS = 2000L;
    private final BasePanelView view;
    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            view.onViewFinished(ViewResult.COMPLETED);
        }
    };

    public StatusPoller(BasePanelView view) {
        this.view = view;
    }

    public void start() {
        Handler handler = view.getHandler();
        handler.obtainMessage(112).sendToTarget();
        handler.postDelayed(done, POLL_INTERVAL_MILLIS);
    }

    public void cancel() {
        view.getHandler().removeCallbacks(done);
    }
}
