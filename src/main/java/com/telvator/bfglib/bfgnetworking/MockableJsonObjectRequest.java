package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON object request whose answer MockVolley can give instead of the server.
 */
public class MockableJsonObjectRequest extends JsonObjectRequest implements MockVolley.MockResponse
{
    public MockableJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse networkResponse)
    {
        Response<JSONObject> parsed = parseNetworkResponse(networkResponse);
        if (networkResponse.statusCode >= 200 && networkResponse.statusCode < 300 && parsed.isSuccess())
        {
            deliverResponse(parsed.result);
        }
        else
        {
            deliverError(new VolleyError(networkResponse));
        }
    }
}
