package co.midalor.sdk.internal.net.action.v2.users;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.pojo.IBaseResponseProcessor;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.Collections;

/**
 * The action layer's "users" controller: users by id, users by email.
 */
public class UserApiController extends AbsApiController<UserApiController.IUserApiResponseProcessor> {

	public interface IUserApiResponseProcessor extends IBaseResponseProcessor {
		public void GetUsersByUuid(MeApiController.UsersResponseEntity data);

		public void CheckUser(MeApiController.UsersResponseEntity data);
	}

	public static class GetUsersByUuid extends AbsNetworkAction<Object> {
		public GetUsersByUuid() {
			super("", ActionMethod.GET, MeApiController.UsersResponseEntity.class);
		}
	}

	public static class CheckUser extends AbsNetworkAction<Object> {
		public CheckUser() {
			super("check", ActionMethod.GET, MeApiController.UsersResponseEntity.class);
		}
	}

	protected UserApiController(Handler responseHandler, IActionController actionController) {
		super(responseHandler, actionController, "users");
	}

	@Override
	public int getScheduledActionId(IAction<?> action) {
		return action.hashCode();
	}

	public int getUsersByUuid(String uuids) {
		GetUsersByUuid action = new GetUsersByUuid();
		action.prepareAction(Collections.singletonMap("uuids", uuids));
		return initAction(action);
	}

	public int checkUser(String email) {
		CheckUser action = new CheckUser();
		action.prepareAction(Collections.singletonMap("email", email));
		return initAction(action);
	}
}
