// Stand-in: the carrier-billing SDK's payment request task base (tasks.PaymentTaskBase), missing from the sources; written from PaymentPanelActivity's calls.
package tasks;

import android.os.AsyncTask;

import response.ServerResponse;

/** A payment request sent off the main thread: execute(requestParams), cancel(true). */
public abstract class PaymentTaskBase extends AsyncTask<String, Void, ServerResponse> {
}
