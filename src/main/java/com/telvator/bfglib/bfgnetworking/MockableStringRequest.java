package com.telvator.bfglib.bfgnetworking;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A string request whose answer MockVolley can give instead of the server.
 */
public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse
{
    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(method, url, listener, errorListener);
    }

    @Override
    public void mockResponse(NetworkResponse networkResponse)
    {
        if (networkResponse.statusCode >= 200 && networkResponse.statusCode < 300)
        {
            deliverResponse(parseNetworkResponse(networkResponse).result);
        }
        else
        {
            deliverError(new VolleyError(networkResponse));
        }
    }
}
