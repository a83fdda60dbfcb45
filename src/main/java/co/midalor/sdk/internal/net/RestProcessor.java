/*
 * Executes Apache HttpClient requests described by a Bundle and writes the outcome back into that
 * same Bundle. The AbsServer registered for the bundle's ServerType builds the request and parses
 * the response, so addServerType must run before processRequest; if it never runs, mServersMap is
 * null, the outer catch takes the NullPointerException, and the error is stored under
 * "RESULT_PARAM". UnknownHostException is retried with pauses, and other failures become an error
 * entity with code 3. Every call shares one lazily built client that registers a TLS socket
 * factory for https.
 */
package co.midalor.sdk.internal.net;

import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class RestProcessor {

    public static final String TAG = RestProcessor.class.getSimpleName();
    /**
     * Counts failed attempts: the fifteenth UnknownHostException gives up, so there are at most 15
     * attempts, 14 retries and 7 seconds of 500 ms sleeps.
     */
    public static final int MAX_UNKNOWN_HOST_RETRIES = 15;
    public static final String TAG_SIG = "SIG";
    /**
     * 30,000 ms, used when the bundle has no usable "TIMEOUT".
     */
    protected static final int DEF_TIMEOUT = 30 * 1000;
    public static final ServerType DEFAULT_SERVER_TYPE = ServerType.RAVE;
    private static final String USER_AGENT_PPATTERN = "MidaLor/%s;Android/%s;Density/%s;Config/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d;";
    private static final String SIG_PATTERN = "%s\n%d\n%s\n%s";

    /**
     * Stays null until the first addServerType call.
     */
    private Map<ServerType, AbsServer> mServersMap;

    /**
     * A null server object is ignored; registering the same ServerType again replaces the earlier
     * one.
     */
    public void addServerType(ServerType server, AbsServer type) {
        if (this.mServersMap == null) {
            this.mServersMap = new HashMap<ServerType, AbsServer>(ServerType.values().length);
        }
        if (type != null) {
            this.mServersMap.put(server, type);
        }
    }

    /**
     * Returns null only for a null bundle; otherwise returns the bundle the server parser hands
     * back, or the input bundle with an error added.
     */
    public Bundle processRequest(Bundle data) {

        if (data == null) {
            return null;
        }

        // may be null
        ServerType server = (ServerType) data.getSerializable("SERVER_TYPE");
        if (server == null) {
            server = DEFAULT_SERVER_TYPE;
        }
        int time = data.getInt("TIMEOUT", DEF_TIMEOUT);
        // Zero or negative timeouts fall back to the default; for example, TIMEOUT 0 becomes
        // 30000.
        time = time >= 1 ? time : DEF_TIMEOUT;
        return executeRequest(server, data, time);
    }

    private Bundle executeRequest(ServerType server, Bundle data, int timeoutMs) {

        try {

            // The timeout applies only when the shared client is first created; later calls with a
            // different value get the existing client unchanged.
            HttpClient httpClient = HttpClientFactory.getThreadSafeClient(timeoutMs);
            AbsServer par = null;
            if (mServersMap.containsKey(server)) {
                par = mServersMap.get(server);
            }

            // An unregistered ServerType returns the bundle unchanged with no error entry.
            if (par == null) {
                return data;
            }

            // Built once and reused for every retry in the loop below.
            HttpRequestBase httpUriReq = par.getRequestMethod(data);

            boolean isDone = false;
            int maxRetries = 0;
            boolean retry = false;

            do {
                try {
                    // mResponseHandler buffers the body before the connection is released, so
                    // parseResponse can still read the entity.
                    HttpResponse response = httpClient.execute(httpUriReq, mResponseHandler);
                    data = par.parseResponse(data, response);

                    isDone = true;
                    retry = false;

                } catch (UnknownHostException e) {
                    maxRetries = ++maxRetries;
                    isDone = (maxRetries >= MAX_UNKNOWN_HOST_RETRIES) ? true : false;
                    retry = !isDone;

                    if (retry) {
                        RaveLog.v(TAG, "Unknown Host, retry " + maxRetries + " of " + (MAX_UNKNOWN_HOST_RETRIES - 1));
                        // An interrupt during this sleep escapes to the outer catch, which records
                        // it as a network error.
                        Thread.sleep(500);
                    } else {
                        RaveLog.e(TAG, "Giving Up - " + e.getMessage());
                        addNetworkErrorToBundle(data, e);
                    }
                }
            }
            while (retry);

        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to execute HTTP request", e);
            addNetworkErrorToBundle(data, e);
        }

        return data;
    }


    /**
     * Uses FacebookErrorEntity when the bundle's action expects that error class, so the parser
     * reading "RESULT_PARAM" gets the type it expects; the message may be null when the exception
     * has none.
     */
    private void addNetworkErrorToBundle(Bundle data, Exception e) {
        ErrorEntity errorEntity = new ErrorEntity();
        AbsNetworkAction action = (AbsNetworkAction) data.get("ACTION_PARAM");
        if (action != null && action.getErrorClass().equals(FacebookErrorEntity.class)) {
            errorEntity = new FacebookErrorEntity();
        }
        errorEntity.getError().setCode(3);
        errorEntity.getError().setMessage(e.getMessage());
        data.putSerializable("RESULT_PARAM", errorEntity);
    }

    /**
     * Reads the whole body into memory and logs it, then returns a new response holding only the
     * status line and the buffered entity, so the original headers are not passed to
     * parseResponse.
     */
    private final ResponseHandler<HttpResponse> mResponseHandler = new ResponseHandler<HttpResponse>() {

        public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

            int code = response.getStatusLine().getStatusCode();
            // Buffering lets EntityUtils.toString consume the body for logging while the same
            // entity stays readable later.
            BufferedHttpEntity bufferedEntity = response.getEntity() == null ? null : new BufferedHttpEntity(response.getEntity());
            String jsonResponse = bufferedEntity == null ? null : EntityUtils.toString(bufferedEntity);
            RaveLog.d(TAG, "response code:" + code);
            if (!TextUtils.isEmpty(jsonResponse)) {
                GGTextUtils.print(TAG, "response", jsonResponse);
            }

            HttpResponse result = new BasicHttpResponse(response.getStatusLine());
            result.setEntity(bufferedEntity);
            return result;
        }
    };

    /**
     * One client is shared by all callers; synchronization ensures only one thread builds it.
     */
    private static class HttpClientFactory {

        private static DefaultHttpClient client;

        public static synchronized DefaultHttpClient getThreadSafeClient(int timeoutMs) throws Exception {

            if (client != null) {
                return client;
            }

            // This first client only supplies default params and a scheme registry; it is replaced
            // below by one backed by a thread-safe connection manager.
            client = new DefaultHttpClient();
            final ClientConnectionManager mgr = client.getConnectionManager();
            HttpParams params = client.getParams();
            params.setParameter("http.connection.timeout", timeoutMs);

            // Use the platform's default trust managers
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);

            SSLSocketFactory socketFactory = new RaveSSLSocketFactory(sslContext);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager tsccMgr = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
            // Replaces the https scheme in the shared registry so connections on port 443 go
            // through the RaveSSLSocketFactory.
            tsccMgr.getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

            client = new DefaultHttpClient(tsccMgr, params);

            return client;
        }
    }
}
