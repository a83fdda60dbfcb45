/*
 * Builds JSON requests for the server's REST API, sends them through a Volley request queue, and
 * reduces each reply to one callback that carries either a data object or a RaveException. The
 * constructor fixes the user agent, app ID and queue setup once, and every request created
 * afterwards reads those fields in its headers. createJSONRequest joins the server URL with the
 * API version and path and reads the reply's "error"/"data" envelope. Server error codes go
 * through handleLogicalError, which may first reset the session or log out the Facebook plugin.
 * All of these routes except the transport-error path end in safelyCallback.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.util.logger.RaveLog;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RaveServerGateway {
    private static final String TAG = "RaveServerGateway";
    /**
     * Indexed by Volley's Request.Method constant, so POST (1) logs as "POST"; a method outside
     * 0..7 throws inside queueRequest's catch, which skips only the logging and still queues the
     * request.
     */
    private static final String[] METHOD_LOOKUP = { "GET","POST","PUT","DELETE","HEAD","OPTIONS","TRACE","PATCH"};
    /**
     * Seven placeholders, filled once in buildUserAgent; density is a float, so it goes through %s
     * rather than a number format.
     */
    private static final String USER_AGENT_PATTERN = "MidaLor/%s;Android/%s;Density/%s;Device/%s;Manufacturer/%s;ScreenWidth/%d;ScreenHeight/%d";


    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, the size limit of the on-device response cache.
     */
    private static final int NETWORK_DISK_CACHE_SIZE = 5 * 1024 * 1024;

    private RequestQueue queue;
    private JobManager requestJobManager;
    private String userAgent;
    private String raveAppId;
    private String fbgaVersion;
    /**
     * Inserted between the server URL and the service path by createFullURL.
     */
    private final String apiVersion;

    /**
     * User agent, app ID and version values are read once here, so every request from this
     * instance sends the same values even if RaveSettings changes later.
     */
    public RaveServerGateway(Context context) {
        userAgent = buildUserAgent(context);
        apiVersion = "v5";
        raveAppId = RaveSettings.get(RaveSettings.General.ApplicationID);
        fbgaVersion = "2.0";

        // Only the else branch creates a JobManager, so getRequestJobManager returns null when
        // this branch runs.
        if (Build.MODEL.equals("Robolectric")) {
            //We're running in a robolectric environment.  Use the Apache HttpClient stack, but do not cache.
            //Also, uses ImmediateResponseDelivery
            VolleyLog.DEBUG = false;
            RaveLog.d(TAG, "Initializing Robolectric-compatible HTTP Stack");
            HttpStack stack = new HttpClientStack(new DefaultHttpClient());
            Network network = new BasicNetwork(stack);
            Cache noCache = new NoCache();
            ResponseDelivery delivery = new ImmediateResponseDelivery();

            // One network thread and ImmediateResponseDelivery mean listeners run on that network
            // thread as soon as a response is parsed, not on the main thread.
            queue = new RequestQueue(noCache, network, 1, delivery);
            queue.start();
        } else {
            Cache cache = new DiskBasedCache(context.getCacheDir(), NETWORK_DISK_CACHE_SIZE);
            Network network = new BasicNetwork(new HurlStack());

            // The two-argument RequestQueue uses Volley's default thread pool and delivers
            // responses on the main thread.
            queue = new RequestQueue(cache, network);
            queue.start();

            // Background jobs run on one to three consumer threads, which the queue adds as
            // pending jobs per consumer pass the load factor of 3; idle consumers end after the
            // keep-alive of 15 seconds.
            Configuration.Builder jmBuilder = new Configuration.Builder(context).minConsumerCount(1).maxConsumerCount(3).loadFactor(3).consumerKeepAlive(15);
            requestJobManager = new JobManager(jmBuilder.build());
        }
    }

    /**
     * Logging is best effort: getBody can throw AuthFailureError and the method lookup can go out
     * of range, so any exception is swallowed and the request is still added.
     */
    public <T> void queueRequest(Request<T> request) {
        try {
            RaveLog.d(TAG,String.format("Queuing %s Request URL: %s", METHOD_LOOKUP[request.getMethod()],request.getUrl()));
            byte[] body = request.getBody();
            if (body != null) {
                // Decodes the body with the platform default charset, which affects only this log
                // line.
                RaveLog.d(TAG,"Request Body: " + new String(body));
            }
        } catch (Exception ignored) {}

        queue.add(request);
    }

    public JobManager getRequestJobManager() {
        return requestJobManager;
    }

    /**
     * Starts at a 2500 ms timeout with up to 10000 retries; under Volley's rule each retry adds
     * the current timeout times the multiplier 1, so attempts wait 2500, 5000, 10000 ms and so on.
     */
    public static RetryPolicy getPersistentRetryPolicy() {
        return new DefaultRetryPolicy(2500, 10000, 1);
    }

    /**
     * On success e is null and jsonResponse is the "data" object; on failure jsonResponse is null
     * and e describes the error.
     */
    public interface RaveServerJSONResponseHandler {
        void onResponse(JSONObject jsonResponse, RaveException e);
    }

    /**
     * Convenience method for creating a JsonObjectRequest
     */
    public RaveJsonObjectRequest createJSONGETRequest(final String servicePath, JSONObject jsonRequest,
                                                      final RaveServerJSONResponseHandler responseHandler) {
        return createJSONRequest(Request.Method.GET, servicePath, jsonRequest, responseHandler);
    }

    public RaveJsonObjectRequest createJSONPOSTRequest(final String servicePath, JSONObject jsonRequest,
                                                       final RaveServerJSONResponseHandler responseHandler) {
        return createJSONRequest(Request.Method.POST, servicePath, jsonRequest, responseHandler);
    }

    public RaveJsonObjectRequest createJSONPUTRequest(final String servicePath, JSONObject jsonRequest,
                                                      final RaveServerJSONResponseHandler responseHandler) {
        return createJSONRequest(Request.Method.PUT, servicePath, jsonRequest, responseHandler);
    }

    public RaveJsonObjectRequest createJSONDELETERequest(final String servicePath, JSONObject jsonRequest,
                                                         final RaveServerJSONResponseHandler responseHandler) {
        return createJSONRequest(Request.Method.DELETE, servicePath, jsonRequest, responseHandler);
    }

    /**
     * @param servicePath     Relative path to server where request should be sent
     * @param jsonRequest     May be null
     * @param responseHandler May be null
     */
    public RaveJsonObjectRequest createJSONRequest(final int method, final String servicePath, JSONObject jsonRequest,
                                                   final RaveServerJSONResponseHandler responseHandler) {
        // Built once here and captured by the listeners, so the URL stays fixed even if ServerURL
        // changes before the request runs.
        final String url = createFullURL(servicePath);

        RaveJsonObjectRequest jsonRequestObj =
                new RaveJsonObjectRequest(method, url, jsonRequest
                        , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        RaveLog.d(TAG,"Response to URL: " + servicePath);
                        RaveLog.d(TAG,"Response Body: " + response);

                        RaveException exception = null;
                        JSONObject data = null;

                        try {
                            // "error" wins over "data"; if code or message is missing,
                            // getJSONObject/getInt/getString throw JSONException, which the catch
                            // turns into a RaveException. For example,
                            // {"error":{"code":205,"message":"m"}} goes to handleLogicalError.
                            if (response.has("error")) {
                                JSONObject error = response.getJSONObject("error");
                                int code = error.getInt("code");
                                String message = error.getString("message");
                                handleLogicalError(method, servicePath, code, message, responseHandler);
                                // Returns early because handleLogicalError delivers its own
                                // callback, possibly later; falling through would call the handler
                                // a second time.
                                return;
                            } else if (response.has("data")) {
                                // optJSONObject yields null when "data" is not an object (for
                                // example an array or null), so the handler then gets null data
                                // with no exception.
                                data = response.optJSONObject("data");
                            } else {
                                exception = new RaveException("No error or data found in server response");
                            }
                        } catch (JSONException e) {
                            exception = new RaveException(e);
                        }

                        safelyCallback(responseHandler, data, exception, servicePath);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        RaveLog.e(TAG,"Error sending request: " + error);
                        if (responseHandler != null) {
                            // Missing connectivity and timeouts both become RaveNoNetworkException
                            // so callers can treat them as offline; any other VolleyError is
                            // wrapped as a generic RaveException.
                            if ((error instanceof NoConnectionError) || (error instanceof TimeoutError)) {
                                responseHandler.onResponse(null, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
                            } else {
                                responseHandler.onResponse(null, new RaveException(error));
                            }
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("User-Agent", userAgent);
                        headerMap.put("Accept-Language", Locale.getDefault().toString());
                        // A Sid set on this request takes precedence; otherwise the authentication
                        // manager's current session ID is used, so requests sent before and after
                        // a session refresh may carry different Sids.
                        String sid = getSid()!= null?getSid():((RaveCoreAuthentication)MidaLor.authenticationManager).getSessionID();
                        // Sid and Use-Token are sent together, and only for a non-empty session
                        // ID; anonymous requests omit both.
                        if (!TextUtils.isEmpty(sid)) {
                            headerMap.put("Sid", sid);
                            headerMap.put("Use-Token", "True");
                        }
                        // Unix time in seconds.
                        int timestamp = (int)(Calendar.getInstance().getTimeInMillis()/1000L);
                        // Recomputed each time Volley asks for headers, so a retried request
                        // carries a newer timestamp.
                        headerMap.put("Timestamp", Integer.toString(timestamp));
                        headerMap.put("Rave-App-UUID", raveAppId);
                        headerMap.put("Rave-FB-GA", fbgaVersion);
                        return headerMap;
                    }
                };

        return jsonRequestObj;
    }

    /**
     * With ServerURL S, both "me" and "/me" produce S + "/v5/me"; the check adds a slash only when
     * the path lacks one, and a null path throws NullPointerException.
     */
    private String createFullURL(String servicePath) {
        StringBuilder sb = new StringBuilder();
        sb.append(RaveSettings.get(RaveSettings.General.ServerURL));
        sb.append('/').append(this.apiVersion);

        if (!servicePath.startsWith("/")) {
            sb.append('/');
        }

        sb.append(servicePath);
        return sb.toString();
    }


    /**
     * Create a user agent for customizing our http requests
     */
    private String buildUserAgent(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Requires a Context that provides the window service; the display is read only once,
        // during construction.
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        //Depending on orientation, width and height may be transposed
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        // For example, a device whose natural size is 1080×1920, when rotated 90°, reports
        // widthPixels 1920 and heightPixels 1080; the swap restores width 1080 and height 1920, so
        // the header does not depend on rotation.
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            screenHeight = metrics.widthPixels;
            screenWidth = metrics.heightPixels;
        }

        String userAgent = String.format(USER_AGENT_PATTERN, "3.9.7", Build.VERSION.RELEASE, metrics.density, Build.MODEL,
                Build.MANUFACTURER, screenWidth, screenHeight);

        //Replace spaces with underscores
        userAgent = userAgent.replace(' ', '_');

        return userAgent;
    }

    /**
     * Every branch ends in exactly one callback: codes 205 and 760 reply asynchronously once the
     * session is invalidated, and all other codes reply synchronously at the end.
     */
    private void handleLogicalError(int method, String servicePath, final int errorCode, final String errorMessage,
                                    final RaveServerJSONResponseHandler responseHandler) {

        //Check for token errors
        if (errorCode == 205 || errorCode == 760) {
            //our auth token is invalid, so go out to the server to get a new one.
            ((RaveCoreAuthentication)MidaLor.authenticationManager).invalidSID(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException e) {
                    // The request is not retried; fail it with the appropriate error.
                    if (e == null) {
                        // When invalidating the session reports no error of its own, the caller
                        // still receives a failure built from the server's original code and
                        // message.
                        e = new RaveException(errorCode, new String[]{errorMessage});
                    }
                    safelyCallback(responseHandler, null, e, servicePath);
                }
            });
            // The original request is never resent; the caller must retry once a new session
            // exists.
            return;
        }
        else if (errorCode == 731 || errorCode == 302) {
            // Facebook session errors: log out of the Facebook plugin
            RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");
            if (plugin != null) {
                plugin.logOut();
            }
        }

        // Validation of Google Client failure response
        RaveException exception;
        // Only code 300 on a path containing "gplus" gets the configuration exception; for
        // example, 300 on "/users/gplus/connect" does, while 300 on any other path or another code
        // on a gplus path goes through RaveException.exception.
        if (errorCode != 300 || !servicePath.contains("gplus")) {
            exception = RaveException.exception(errorCode,errorMessage);
        } else {
            exception = new RavePluginConfigurationException("This app is signed with a key that is not registered to a Google+ Application.  Please follow instructions for registering the SHA1 for Google+ and try again.");
        }
        safelyCallback(responseHandler, null, exception, servicePath);
    }

    /**
     * A null handler drops the result silently; catching Throwable keeps a failing handler from
     * unwinding into Volley's delivery thread.
     */
    private void safelyCallback(RaveServerJSONResponseHandler handler, JSONObject data, RaveException exception, String servicePath) {
        //Enclose handler callback in a try catch to prevent client code from crashing the SDK
        if (handler != null) {
            try {
                handler.onResponse(data, exception);
            } catch (Throwable t) {
                RaveLog.e(TAG,"An error was caught sending response back from server for call to [" + servicePath + "]", t);
            }
        }
    }

    /**
     * Adds a per-request session ID that getHeaders checks before the authentication manager's;
     * call setSid before queueing, since headers are read when the request is sent.
     */
    public static class RaveJsonObjectRequest extends JsonObjectRequest {

        public RaveJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        /**
         * Volley's JsonObjectRequest picks POST when jsonRequest is non-null and GET when it is
         * null.
         */
        public RaveJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
        }

        /**
         * Null by default, which makes getHeaders fall back to the current session ID.
         */
        private String sid;

        public void setSid(String sid) {
            this.sid = sid;
        }

        public String getSid() {
            return sid;
        }
    }

    /**
     * For Tests.
     */
    public static class ImmediateResponseDelivery extends ExecutorDelivery {
        /**
         * The executor runs each delivery on the calling thread, so responses arrive on the
         * network thread with no handoff.
         */
        public ImmediateResponseDelivery() {
            super(new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            });
        }
    }
}
