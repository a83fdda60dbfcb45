package co.midalor.sdk.internal.core;

import java.util.Collection;

/**
 * The users manager's side the SDK itself uses.
 */
public interface RaveCoreUsers {

	public void fireUserDataChanged(Collection<String> changeSet);
}
