package co.midalor.sdk;

/**
 * How a scene or flow ended.
 */
public enum RaveCallbackResult {
	RESULT_SUCCESSFUL,
	RESULT_CANCELED,
	RESULT_ERROR
}
