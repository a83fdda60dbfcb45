package co.midalor.sdk.internal.net.action.v2.pending;

import android.content.Intent;
import android.os.AsyncTask;

import co.midalor.sdk.internal.net.GGService;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.GGStartActionServiceException;
import co.midalor.util.logger.RaveLog;

import java.util.Map;

/**
 * Sends again the actions that could not reach the server (no network), each with its own receiver,
 * then tells its listener.
 */
public class PendingActionsSendingTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "PendingActionsSendingTask";

	private final PendingActionSendingStateListener listener;

	public PendingActionsSendingTask(PendingActionSendingStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (Map.Entry<Integer, Intent> action : GGService.takePendingActions().entrySet()) {
			try {
				GGServiceManager.getInstance().startAction(action.getKey(), action.getValue(), 0);
			} catch (GGStartActionServiceException e) {
				RaveLog.e(TAG, "Pending action " + action.getKey() + " not sent", e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (listener != null) {
			listener.onFinishPendingActionsSendOperation();
		}
	}
}
