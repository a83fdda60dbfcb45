package co.midalor.sdk.internal.net.action.v2.pending;

/**
 * Told when a round of sending pending actions is over.
 */
public interface PendingActionSendingStateListener {
	public void onFinishPendingActionsSendOperation();
}
