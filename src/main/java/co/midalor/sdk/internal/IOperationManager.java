package co.midalor.sdk.internal;

/**
 * Something that runs operations and publishes their results to a callback.
 */
public interface IOperationManager {

	public interface IOperationCallback {
		public void publishResult(int operation, Object result);

		public void error(int operation, String msg);
	}

	public void setOperationCallback(IOperationCallback callback);

	public void publishOperationResult(int operationId, Object result);

	public void publishError(int operationId, String message);
}
