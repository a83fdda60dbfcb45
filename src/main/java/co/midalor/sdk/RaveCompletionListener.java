package co.midalor.sdk;

/**
 * Told when an operation ends; the exception is null on success.
 */
public interface RaveCompletionListener {
	public void onComplete(RaveException exception);
}
