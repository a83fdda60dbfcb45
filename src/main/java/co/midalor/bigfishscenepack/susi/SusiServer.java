/*
 * Sends HTTPS requests to a fixed host through one shared HttpClient and maps each JSON reply onto
 * a caller-supplied class with Jackson. The get, put and delete helpers add a responseformat=json
 * query through buildFullURL, while post and postXml join host and path directly and attach a JSON
 * or form-encoded body. All paths end in doHTTP, which adds headers, buffers and logs the reply,
 * and passes it to parseResponse. A socket timeout is rethrown; any other failure becomes a null
 * result.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Build;

import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class SusiServer {

    private static final String TAG = "SusiServer";

    private static final String HOST = "https://auth-service.example";

    private static SusiServer sInstance;

    private HttpClient mClient;

    /**
     * Built once in the form RaveAndroidClient/<model>/<manufacturer>/1.0 and sent on every
     * request.
     */
    private String mUserAgent;

    private String mHost;

    public static final String CONTENT_TYPE = "Content-Type";

    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String CONTENT_TYPE_XML = "application/x-www-form-urlencoded";

    public static synchronized SusiServer getInstance() {

        if (sInstance == null) {
            sInstance = new SusiServer();
        }

        return sInstance;
    }

    public SusiServer() {

        mUserAgent = "RaveAndroidClient/" + Build.MODEL + "/" + Build.MANUFACTURER + "/1.0";

        mClient = createClient();
        mHost = HOST;
    }

    /**
     * The first DefaultHttpClient supplies the connection manager and params. An https scheme on
     * port 443 is registered there, backed by SusiSSLSocketFactory with the browser-compatible
     * hostname verifier. The returned client is then built around that same manager. On any
     * exception, null is returned and mClient stays null.
     */
    private HttpClient createClient() {

        DefaultHttpClient client = new DefaultHttpClient();
        HttpClient client_result = null;

        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // default platform trust managers
            sslcontext.init(null, null, null);
            SusiSSLSocketFactory ssf = new SusiSSLSocketFactory(sslcontext);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            client_result = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
            RaveLog.e(SusiServer.TAG, "Unable to create HTTP/HTTPS client!", ex);
            client_result = null;
        }

        return client_result;
    }

    public <T> T get(String method, Class<T> classOfT) throws SocketTimeoutException {

        HttpGet httpGet = new HttpGet(buildFullURL(method));
        httpGet.addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);

        return doHTTP(httpGet, classOfT);
    }

    /**
     * The Content-Type header is set after the entity inside the same try. If encoding fails, the
     * request goes out with neither a body nor that header, and the reply is still parsed as JSON.
     */
    public <T> T postXml(String method, List<NameValuePair> body, Class<T> classOfT) throws SocketTimeoutException {

        HttpPost httpPost = new HttpPost(mHost + method);

        // set the post body
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(body, "UTF-8"));
            // be sure to set the content type header
            httpPost.setHeader(CONTENT_TYPE, CONTENT_TYPE_XML);
        } catch (Throwable e) {
            RaveLog.e(SusiServer.TAG, "Exception parsing post body", e);
        }

        return doHTTP(httpPost, classOfT);
    }

    /**
     * The JSON Content-Type is set before the null check, so a null body still produces a
     * JSON-typed POST without an entity.
     */
    public <T> T post(String method, JSONObject body, Class<T> classOfT) throws SocketTimeoutException {

        HttpPost httpPost = new HttpPost(mHost + method);

        // be sure to set the content type header
        httpPost.setHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);

        // set the post body
        if (body != null) {
            try {
                httpPost.setEntity(new StringEntity(body instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject)body) : body.toString(), "UTF-8"));
            } catch (Throwable e) {
                RaveLog.e(SusiServer.TAG, "Exception parsing post body", e);
            }
        }

        return doHTTP(httpPost, classOfT);
    }

    /**
     * Like delete, this sends no body and relies on buildFullURL for the responseformat query.
     */
    public <T> T put(String method, Class<T> classOfT) throws SocketTimeoutException {

        HttpPut httpPut = new HttpPut(buildFullURL(method));

        return doHTTP(httpPut, classOfT);
    }

    public <T> T delete(String method, Class<T> classOfT) throws SocketTimeoutException {

        HttpDelete httpDelete = new HttpDelete(buildFullURL(method));

        return doHTTP(httpDelete, classOfT);
    }

    /**
     * "/status" becomes host + "/status?responseformat=json", and "/status?id=5" becomes host +
     * "/status?id=5&responseformat=json".
     */
    private String buildFullURL(String method) {

        String url = mHost + method;
        // make sure we have the '?' in the URI
        if (url.contains("?")) {
            url += "&";
        } else {
            url += "?";
        }

        // make sure we have JSON response
        url += "responseformat=" + "json";

        return url;
    }

    private <T> T doHTTP(HttpRequestBase request, Class<T> classOfT) throws SocketTimeoutException {

        RaveLog.i(SusiServer.TAG, "Performing " + request.getMethod() + " to " + request.getURI());

        // Taken from the default locale's toString, for example "en_US".
        request.addHeader("Accept-Language", Locale.getDefault().toString());

        request.addHeader("User-Agent", mUserAgent);

        try {
            HttpClient httpClient = mClient;
            ResponseHandler<HttpResponse> responseHandler = new ResponseHandler<HttpResponse>() {

                @Override
                public HttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

                    // The status code is only logged, so an error reply's body is still
                    // deserialized into classOfT.
                    int status = response.getStatusLine().getStatusCode();
                    // Reads the whole body into memory so it can be logged here and read again by
                    // parseResponse after execute returns.
                    BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());

                    String response_string = EntityUtils.toString(bufferedEntity);
                    RaveLog.i(TAG, "response code:" + status);
                    if (!bfgTextUtils.isEmpty(response_string)) {
                        GGTextUtils.print(TAG, "response", response_string);
                    }

                    response.setEntity(bufferedEntity);
                    StatusLine statusLine = response.getStatusLine();
                    response.setStatusLine(statusLine);
                    return response;
                }
            };

            return parseResponse(!(httpClient instanceof HttpClient) ? httpClient.execute(request, responseHandler) : ApacheInstrumentation.execute(
                    (HttpClient) httpClient, request, responseHandler), classOfT);

        } catch (SocketTimeoutException e) {
            RaveLog.e(SusiServer.TAG, "Error, server unavailable", e);
            // Callers in SusiAPI receive this fixed message as the listener's error.
            throw new SocketTimeoutException("BFServerUnavailableStr");
        } catch (Exception e) {
            // HTTP failures and Jackson mapping errors from parseResponse both land here and end
            // in a null return.
            RaveLog.e(SusiServer.TAG, "Error performing HTTP request", e);
        }

        return null;
    }

    private <T> T parseResponse(HttpResponse response, Class<T> classOfT) throws IOException {

        InputStream inputStream = response.getEntity().getContent();
        // read the response.
        String json = streamToString(inputStream);

        ObjectMapper mapper = new ObjectMapper();
        // Unknown properties are ignored, so replies may carry fields that the target class lacks.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // strip a JSONP-style "(...);" wrapper
        if (json.startsWith("(") && json.endsWith(");")) {
            // "({\"ok\":true});" loses its first character and last two, leaving "{\"ok\":true}".
            json = json.substring(1, json.length() - 2);
            return mapper.readValue(json, classOfT);
        }

        return mapper.readValue(json, classOfT);
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without newlines. Bytes are
     * decoded with the platform default charset.
     */
    String streamToString(InputStream is) throws IOException {

        String str = "";

        StringBuilder sb = new StringBuilder();
        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();

        str = sb.toString();

        return str;
    }
}
