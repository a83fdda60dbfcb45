package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.IAction;

/**
 * Gives delayed actions a stable id, so that a repeat of the same action is recognised as already queued.
 */
public interface IScheduledTaskManager {

	public int getScheduledActionId(IAction<?> action);
}
