package co.midalor.sdk.internal.net;

/**
 * An action could not be started.
 */
public class GGStartActionServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public GGStartActionServiceException(String message) {
		super(message);
	}
}
