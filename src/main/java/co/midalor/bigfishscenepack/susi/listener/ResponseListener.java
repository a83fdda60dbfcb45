package co.midalor.bigfishscenepack.susi.listener;

import java.net.SocketTimeoutException;

/**
 * Told the answer of one account service call: the mapped response, or null with the timeout that
 * stopped it (both null when the call failed otherwise).
 */
public interface ResponseListener<T> {

    public void onResponse(T response, SocketTimeoutException error);
}
