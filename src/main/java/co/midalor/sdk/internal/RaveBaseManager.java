package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * Base of the managers over the action layer: each sets its response processor on its API
 * controller and passes the controller's results on to the operation callback.
 */
public abstract class RaveBaseManager<P extends IBaseResponseProcessor, C extends AbsApiController<P>> implements IOperationManager {

	protected RaveSessionMediator mMediator;

	public RaveBaseManager(RaveSessionMediator mediator) {
		this.mMediator = mediator;
		C controller = getController();
		if (controller != null) {
			controller.setResultProcessor(getResponseProcessor());
		}
	}

	public abstract Class<C> getApiController();

	public abstract P getResponseProcessor();

	protected C getController() {
		return mMediator.getApiController(getApiController());
	}

	@Override
	public void setOperationCallback(IOperationCallback callback) {
		getController().setOperationCallback(callback);
	}

	@Override
	public void publishOperationResult(int operationId, Object result) {
		getController().publishOperationResult(operationId, result);
	}

	@Override
	public void publishError(int operationId, String message) {
		getController().publishError(operationId, message);
	}
}
