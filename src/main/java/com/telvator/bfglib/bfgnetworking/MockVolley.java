/*
 * Decides whether an outgoing Volley request gets a canned response instead of going to the
 * network, and if so delivers that response on the UI thread. responseShouldBeMocked first
 * compares the request's method and URL with each entry of the mock control list, and then, for
 * POST requests, compares the request body. The first matching entry decides the outcome, and
 * mockResponse builds a NetworkResponse from it. The singleton is created eagerly, but getInstance
 * blocks on a gateway until initialize has been called.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MockVolley {
    /**
     * mockResponse casts the matched request to this interface, so any request that can match a
     * mock entry has to implement it.
     */
    public interface MockResponse {
        void mockResponse(final NetworkResponse networkResponse);
    }

    private static final String TAG = MockVolley.class.getSimpleName();
    /**
     * While this is null, responseShouldBeMocked returns false at once and no request is mocked.
     */
    private MockVolleyJson[] mMockControlList = null;
    private HashMap<Integer, String> mMethodIntToString = new HashMap<>();

    private static MockVolley sInstance = new MockVolley();

    // Allows waiting for MockVolley to be initialized.
    private static Gateway sGateway = new Gateway("MockVolley");

    // Private constructor.
    private MockVolley() {
        initMethodIntToString();
    }

    // Indicate that MockVolley should now be available to use.
    public static void initialize() {
        sGateway.open();
    }

    // Access MockVolley singleton when it should be initialized and wait until it is.
    // To guarantee it has been initialized before accessing, call MockVolley.initialize().
    // Otherwise the following will hang.
    public static MockVolley getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * Returns true once a mocked response has been scheduled, and false when the request should go
     * to the network. The first entry whose method and URL match decides the result, even when
     * that entry has no response and mockResponse returns false, so later entries are not tried.
     */
    public <T> boolean responseShouldBeMocked(final Request<T> request) {
        if (mMockControlList == null) {
            return false;
        }

        String method = methodAsString(request);
        String url = request.getUrl();
        if (!bfgTextUtils.isEmpty(url)) {
            for (MockVolleyJson currentMock : mMockControlList) {
                // A null method on a mock entry matches any request method.
                if ((currentMock.request.method == null || currentMock.request.method.equalsIgnoreCase(method)) && currentMock.request.matchesUrl(url)) {
                    return mockResponse(request, currentMock);
                }
            }
        }

        // Body matching is tried only for POST, and only when no entry matched by URL or the URL
        // was empty.
        if (request.getMethod() == Request.Method.POST) {
            byte[] body = new byte[0];
            try {
                // If reading the body throws AuthFailureError, the empty array is kept and body
                // matching is skipped.
                body = request.getBody();
            } catch (AuthFailureError error) {
                bfgLog.debug(TAG, "AuthFailure getting body");
            }
            if (body != null && body.length > 0) {
                // The body bytes are decoded with the platform default charset.
                String bodyStr = new String(body);
                for (MockVolleyJson currentMock : mMockControlList) {
                    if ((currentMock.request.method == null || currentMock.request.method.equalsIgnoreCase(method)) && currentMock.request.matchesBody(bodyStr)) {
                        return mockResponse(request, currentMock);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called from the constructor; methodAsString returns "UNKNOWN" for any method not listed
     * here.
     */
    private void initMethodIntToString() {
        mMethodIntToString.put(Request.Method.GET, "GET");
        mMethodIntToString.put(Request.Method.HEAD, "HEAD");
        mMethodIntToString.put(Request.Method.POST, "POST");
        mMethodIntToString.put(Request.Method.PUT, "PUT");
    }

    private <T> String methodAsString(final Request<T> request) {
        String method = mMethodIntToString.get(request.getMethod());
        if (method == null) {
            method = "UNKNOWN";
        }
        return method;
    }

    private <T> boolean mockResponse(final Request<T> request, MockVolleyJson mock) {
        final MockVolleyJsonResponse response = mock.response;
        if (response != null) {
            // A status of 0 or less falls back to 200, so a status of -1 yields 200.
            int statusCode = (response.status > 0) ? response.status : 200;
            Map<String, String> headers = mock.response.getHeaders();
            // Null data becomes an empty body rather than a null byte array.
            String data = (response.data != null) ? response.data : "";

            final NetworkResponse networkResponse = new NetworkResponse(statusCode, data.getBytes(), headers, false);
            // Delivery is posted to the UI thread, so true is returned before the request has
            // received its response.
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MockResponse)request).mockResponse(networkResponse);
                    bfgLog.debug(TAG, String.format(Locale.US, "Response was mocked for %s: %s", methodAsString(request), request.getUrl()));
                }
            });
            return true;
        }
        return false;
    }
}
