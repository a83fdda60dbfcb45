package co.midalor.sdk;

/**
 * Reported when the user or the app cancels an operation (e.g. a sign-in dialog).
 */
public class RaveCanceledException extends RaveException {
	private static final long serialVersionUID = 1L;

	public RaveCanceledException() {
		super("Operation canceled");
	}

	public RaveCanceledException(String message) {
		super(message);
	}
}
