package co.midalor.sdk;

/**
 * Reported when a call needs the network and there is none.
 */
public class RaveNoNetworkException extends RaveException {
	private static final long serialVersionUID = 1L;

	public RaveNoNetworkException() {
		super("No network connection");
	}

	public RaveNoNetworkException(String message) {
		super(message);
	}
}
