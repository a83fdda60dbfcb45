package co.midalor.sdk.internal.net.action.v2.applications;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * The action layer's controller of the application itself.
 */
public class ApplicationApiController extends AbsApiController<IBaseResponseProcessor> {

	protected ApplicationApiController(Handler responseHandler, IActionController actionController) {
		super(responseHandler, actionController, "application");
	}

	@Override
	public int getScheduledActionId(IAction<?> action) {
		return action.hashCode();
	}
}
