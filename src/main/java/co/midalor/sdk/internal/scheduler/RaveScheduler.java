package co.midalor.sdk.internal.scheduler;

/**
 * Runs the SDK's periodic tasks when an activity starts; this build registers none.
 */
public class RaveScheduler {

	public void checkTasksAndExecute() {
	}
}
