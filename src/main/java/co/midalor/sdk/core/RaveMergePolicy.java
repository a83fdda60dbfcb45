package co.midalor.sdk.core;

/**
 * How two accounts of one person are joined: the user's decision comes back through the listener.
 */
public interface RaveMergePolicy {

	public interface RaveMergeDecisionListener {
		/** true: merge the accounts; false: keep them apart. */
		public void mergeDecision(boolean shouldMerge);
	}
}
