package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;

/**
 * Static shortcuts to the users manager.
 */
public class RaveUsers {

	public static RaveUser getCurrent() {
		return MidaLor.usersManager.getCurrent();
	}

	public static void addCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
		MidaLor.usersManager.addCurrentUserObserver(observer);
	}

	public static void removeCurrentUserObserver(RaveUsersManager.RaveCurrentUserObserver observer) {
		MidaLor.usersManager.removeCurrentUserObserver(observer);
	}
}
