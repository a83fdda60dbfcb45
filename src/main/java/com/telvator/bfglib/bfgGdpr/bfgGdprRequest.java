package com.telvator.bfglib.bfgGdpr;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON array request for the GDPR feature whose server response can be mocked for testing.
 */
public class bfgGdprRequest extends JsonArrayRequest implements MockVolley.MockResponse {
    private static final String TAG = bfgGdprRequest.class.getSimpleName();

    public bfgGdprRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Parses the response body as a JSON array, returning an error response if it cannot be parsed.
     *
     * @param response to parse
     * @return returns a json response (if possible)
     */
    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            if (response != null) {
                // Decodes the body with the platform default charset and ignores any charset in
                // the response headers.
                String jsonString = new String(response.data);
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            bfgLog.e(TAG, "Unable to create valid JSONArray from server response.");
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to mock GDPR response - " + e.getMessage());
        }
        // A null response or a parse failure both end here with an empty-body error; the
        // response's real status code is not kept.
        return Response.error(new VolleyError(new NetworkResponse(new byte[0])));
    }

    @Override
    public void mockResponse(NetworkResponse response) {
        Response<JSONArray> parsed = parseNetworkResponse(response);
        int httpStatusCode = response.statusCode;
        // Only 2xx statuses with a parsed result are delivered. A body that fails to parse gives a
        // result of null, and that null is still delivered.
        if (httpStatusCode >= 200 && httpStatusCode < 300 && parsed != null) {
            deliverResponse(parsed.result);
        } else {
            // A non-2xx status is reported with the original response attached, including its
            // status code.
            deliverError(new VolleyError(response));
        }
    }

}
