package co.midalor.sdk.internal.net.action;

import android.content.Intent;

import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * Gives the API controllers action ids and sends their actions to the service.
 */
public interface IActionController {

	public int getActionId();

	public void sendAction(int actionId, Intent baseIntent, long delay);

	public AbsApiController.Receiver getReceiver();
}
