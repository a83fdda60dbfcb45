package co.midalor.sdk.internal.scheduler;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs registered tasks at most once per interval, checked when an activity starts; the last run
 * times are kept across starts.
 */
public class RaveScheduler {

	private static final String TAG = "RaveScheduler";
	private static final String PREFS = "co.midalor.sdk.scheduler";

	private static class Task {
		final long intervalMillis;
		final Runnable work;

		Task(long intervalMillis, Runnable work) {
			this.intervalMillis = intervalMillis;
			this.work = work;
		}
	}

	private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();

	public void addTask(String name, long intervalMillis, Runnable work) {
		tasks.put(name, new Task(intervalMillis, work));
	}

	public void removeTask(String name) {
		tasks.remove(name);
	}

	public void checkTasksAndExecute() {
		Context context = MidaLor.getManager().getApplicationContext();
		if (context == null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Task> entry : tasks.entrySet()) {
			Task task = entry.getValue();
			if (task.intervalMillis <= 0) {
				continue;
			}
			long last = prefs.getLong(entry.getKey(), 0);
			if (now - last >= task.intervalMillis) {
				prefs.edit().putLong(entry.getKey(), now).apply();
				try {
					task.work.run();
				} catch (Throwable t) {
					RaveLog.e(TAG, "Scheduled task " + entry.getKey() + " failed", t);
				}
			}
		}
	}
}
