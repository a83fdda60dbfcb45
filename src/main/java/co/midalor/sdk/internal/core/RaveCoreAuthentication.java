package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;

/**
 * The authentication manager's side the SDK itself uses: the session id, the signed-in identity,
 * recovering a session the server no longer knows, and reconnecting when the network returns.
 */
public interface RaveCoreAuthentication {

	public String getSessionID();

	public RaveMetaUser getMetaUser();

	public void invalidSID(RaveCompletionListener listener);

	public void didNetworkChange(RaveCompletionListener listener);
}
