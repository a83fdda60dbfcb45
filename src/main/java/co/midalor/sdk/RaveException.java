package co.midalor.sdk;

/**
 * The error every SDK call reports through its listener; servers' errors carry their code.
 */
public class RaveException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String[] messages;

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
		this.messages = messages;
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

	/** The server's messages, each on its own (the message alone when the error had no parts). */
	public String[] getMessages() {
		if (messages != null) {
			return messages;
		}
		return getMessage() != null ? new String[] {getMessage()} : new String[0];
	}

	/** An error the server or the action layer reported with a code. */
	public static RaveException exception(int errorCode, String message) {
		return new RaveException(message, errorCode);
	}

	public static RaveException exception(String message) {
		return new RaveException(message);
	}
}
