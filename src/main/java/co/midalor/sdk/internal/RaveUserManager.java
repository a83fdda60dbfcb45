package co.midalor.sdk.internal;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.UserKind;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Other users over the action layer ("users" controller).
 */
public class RaveUserManager extends RaveBaseManager<UserApiController.IUserApiResponseProcessor, UserApiController> {

	private static final String TAG = "RaveUserManager";
	private static final int DEF_OP_ID = -1;

	public RaveUserManager(RaveSessionMediator mediator) {
		super(mediator);
	}

	@Override
	public Class<UserApiController> getApiController() {
		return UserApiController.class;
	}

	@Override
	public UserApiController.IUserApiResponseProcessor getResponseProcessor() {
		return new MyResponseProcessor();
	}

	public void getUsersByUuid(String uuids) {
		getController().getUsersByUuid(uuids);
	}

	public void checkUser(String email) {
		getController().checkUser(email);
	}

	public class MyResponseProcessor implements UserApiController.IUserApiResponseProcessor {

		@Override
		public void Error(ErrorEntity data) {
			RaveLog.i(TAG, "error:" + data);
			publishError(data.getError().getCode(), data.getError().getMessage());
		}

		private List<User> users(MeApiController.UsersResponseEntity data) {
			return data.getData().getUsers() != null ? data.getData().getUsers() : new ArrayList<User>();
		}

		@Override
		public void GetUsersByUuid(MeApiController.UsersResponseEntity data) {
			List<User> users = users(data);
			for (User user : users) {
				RaveSystemManager.getInstance().getMeManager().getCache().saveUserPartial(user);
			}
			publishOperationResult(DEF_OP_ID, users);
		}

		@Override
		public void CheckUser(MeApiController.UsersResponseEntity data) {
			publishOperationResult(DEF_OP_ID, users(data));
		}
	}
}
