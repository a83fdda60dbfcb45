package co.midalor.sdk.internal.plugin;

import co.midalor.sdk.RaveException;

import com.google.android.gms.common.api.ApiException;

/**
 * A Google sign-in failure, with Google's status code.
 */
public class RaveGoogleApiException extends RaveException {
	private static final long serialVersionUID = 1L;

	public RaveGoogleApiException(ApiException cause) {
		super("Google sign-in failed (" + cause.getStatusCode() + ")", cause.getStatusCode());
		initCause(cause);
	}
}
