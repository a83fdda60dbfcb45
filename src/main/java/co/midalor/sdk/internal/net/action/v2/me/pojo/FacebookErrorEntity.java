package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

/**
 * An error reply of the Facebook-backed calls.
 */
public class FacebookErrorEntity extends ErrorEntity {
	private static final long serialVersionUID = 1L;
}
