package co.midalor.sdk.internal.net.action.v2;

/**
 * An action with a network timeout of its own.
 */
public interface ITimeoutProvider {
	public Integer getTimeout();
}
