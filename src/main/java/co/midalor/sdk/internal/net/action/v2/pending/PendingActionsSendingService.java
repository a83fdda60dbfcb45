/*
 * Runs pending-action sending tasks one at a time in a background service. Each start command
 * enqueues a new PendingActionsSendingTask when the SDK is initialized and not offline, and the
 * head of the queue is executed only when no task is current. The finish callback,
 * onFinishPendingActionsSendOperation, pulls the next task, and the service stops itself once no
 * task is running and the queue is empty.
 */
package co.midalor.sdk.internal.net.action.v2.pending;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveSystemManager;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.LinkedList;
import java.util.Queue;

public class PendingActionsSendingService extends Service implements PendingActionSendingStateListener {

	private AsyncTask<Void, Void, Void> currentTask;

	final Queue<AsyncTask<Void, Void, Void>> tasksQueue = new LinkedList<AsyncTask<Void, Void, Void>>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (RaveSystemManager.isInitializedInternal() && !MidaLor.isOfflineMode()) {
			startPendingOperationsSendingTask();
		} else if (canStopSelf()) {
		    stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

	private void startPendingOperationsSendingTask() {
		synchronized (tasksQueue) {
			tasksQueue.add(new PendingActionsSendingTask(this));
		}
		if (currentTask == null) startNextTasksExecution();
	}

	private void startNextTasksExecution() {
		synchronized (tasksQueue) {
			currentTask = tasksQueue.poll();
		}
		// Reached after poll, so an empty queue leaves currentTask null and ends the service
		// instead of executing a null task.
		if (canStopSelf()) {
		    stopSelf();
		    return;
		}
		
		AsyncTaskInstrumentation.execute(currentTask, new Void[0]);
	}

	private boolean canStopSelf() {
		return currentTask == null && tasksQueue.isEmpty();
	}

	@Override
	public void onFinishPendingActionsSendOperation() {
		startNextTasksExecution();
	}
}
