package co.midalor.sdk;

/**
 * The error every SDK call reports through its listener; servers' errors carry their code.
 */
public class RaveException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode;

	public RaveException(String message) {
		super(message);
	}

	public RaveException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/** A server error: its code and the parts of its message. */
	public RaveException(int errorCode, String[] messages) {
		super(messages == null ? null : String.join(" ", messages));
		this.errorCode = errorCode;
	}

	public RaveException(Throwable cause) {
		super(cause != null ? cause.getMessage() : null, cause);
	}

	public RaveException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** An error the server or the action layer reported with a code. */
	public static RaveException exception(int errorCode, String message) {
		return new RaveException(message, errorCode);
	}

	public static RaveException exception(String message) {
		return new RaveException(message);
	}
}
