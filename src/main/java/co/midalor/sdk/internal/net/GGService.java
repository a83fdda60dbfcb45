package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ResultReceiver;

import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs the action layer's requests one after the other on a worker thread (or the main loop when
 * asked), each after its delay, and sends each result to the action's receiver; those that failed on
 * the network are kept to be sent again (PendingActionsSendingService).
 */
public class GGService {

	private static final String TAG = "GGService";
	/** The code RestProcessor gives a request that failed on the network. */
	private static final int NETWORK_ERROR_CODE = 3;

	/** Actions that could not reach the server (no network), by action id, to send again later. */
	private static final Map<Integer, Intent> pending = new LinkedHashMap<Integer, Intent>();

	private final RestProcessor processor = new RestProcessor();
	private final Handler handler;
	private final Set<Integer> scheduled = new HashSet<Integer>();

	public GGService(Context context, boolean useUILoop) {
		if (useUILoop) {
			handler = new Handler(Looper.getMainLooper());
		} else {
			HandlerThread thread = new HandlerThread("GGService");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	public void registerServerByType(ServerType type, AbsServer server) {
		processor.addServerType(type, server);
	}

	public void onStartAction(final int actionId, final Intent extras, long delayMillis) throws GGStartActionServiceException {
		if (extras == null || extras.getExtras() == null) {
			throw new GGStartActionServiceException("No action to start");
		}
		synchronized (scheduled) {
			scheduled.add(actionId);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (scheduled) {
					if (!scheduled.remove(actionId)) {
						return;
					}
				}
				Bundle data = extras.getExtras();
				ResultReceiver receiver = data.getParcelable(IAction.RECEIVER_PARAM);
				Bundle result = processor.processRequest(data);
				RaveLog.v(TAG, "Action " + actionId + " done");
				Object outcome = result != null ? result.getSerializable(IAction.RESULT_PARAM) : null;
				if (outcome instanceof ErrorEntity && ((ErrorEntity) outcome).getError().getCode() == NETWORK_ERROR_CODE) {
					synchronized (pending) {
						pending.put(actionId, extras);
					}
				}
				if (receiver != null) {
					receiver.send(actionId, result);
				}
			}
		}, Math.max(0, delayMillis));
	}

	/** Takes the actions waiting for the network (see PendingActionsSendingTask). */
	public static Map<Integer, Intent> takePendingActions() {
		synchronized (pending) {
			Map<Integer, Intent> taken = new LinkedHashMap<Integer, Intent>(pending);
			pending.clear();
			return taken;
		}
	}

	public void removeScheduledAction(int actionId) {
		synchronized (scheduled) {
			scheduled.remove(actionId);
		}
	}

	public boolean isScheduled(int actionId) {
		synchronized (scheduled) {
			return scheduled.contains(actionId);
		}
	}
}
