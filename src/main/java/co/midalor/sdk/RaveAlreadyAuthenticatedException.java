package co.midalor.sdk;

/**
 * Thrown when a sign-in screen or call is asked for while a user is already authenticated.
 */
public class RaveAlreadyAuthenticatedException extends RaveException {
	private static final long serialVersionUID = 1L;

	public RaveAlreadyAuthenticatedException() {
		super("User is already authenticated");
	}
}
