package co.midalor.sdk.internal;

import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.util.logger.RaveLog;

/**
 * The application's own calls over the action layer.
 */
public class RaveApplicationManager extends RaveBaseManager<IBaseResponseProcessor, ApplicationApiController> {

	private static final String TAG = "RaveApplicationManager";

	public RaveApplicationManager(RaveSessionMediator mediator) {
		super(mediator);
	}

	@Override
	public Class<ApplicationApiController> getApiController() {
		return ApplicationApiController.class;
	}

	@Override
	public IBaseResponseProcessor getResponseProcessor() {
		return new IBaseResponseProcessor() {
			@Override
			public void Error(ErrorEntity data) {
				RaveLog.i(TAG, "error:" + data);
				publishError(data.getError().getCode(), data.getError().getMessage());
			}
		};
	}
}
