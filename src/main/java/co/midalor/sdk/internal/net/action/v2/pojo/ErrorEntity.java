package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * An error reply of the server: {"error": {"code", "message"}}.
 */
public class ErrorEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Error implements Serializable {
		private static final long serialVersionUID = 1L;
		private int code;
		private String message;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	private Error error = new Error();

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "ErrorEntity [code=" + error.code + ", message=" + error.message + "]";
	}
}
