package co.midalor.sdk.internal.net;

import co.midalor.sdk.internal.net.servers.AbsServer;

/**
 * Runs the action layer's requests.
 */
public interface IServiceManager {

	public boolean registerServerByType(ServerType type, AbsServer server);

	public void updateConnectionStatus(boolean isConnected);

	public void setDispatchPeriod(long dispatchPeriodInMillis);
}
