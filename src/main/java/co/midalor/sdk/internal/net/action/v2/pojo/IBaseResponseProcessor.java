package co.midalor.sdk.internal.net.action.v2.pojo;

/**
 * Receives an API controller's results; a method named after each action takes its response, and
 * Error takes the error entity.
 */
public interface IBaseResponseProcessor {
	public void Error(ErrorEntity data);
}
