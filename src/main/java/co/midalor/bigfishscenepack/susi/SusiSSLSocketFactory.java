package co.midalor.bigfishscenepack.susi;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of SusiServer's client: sockets come from the given TLS context.
 */
public class SusiSSLSocketFactory extends SSLSocketFactory {

    public SusiSSLSocketFactory(SSLContext sslContext) {

        super(sslContext.getSocketFactory());
    }
}
