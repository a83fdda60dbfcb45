package com.telvator.bfglib.bfgnetworking;

import java.util.HashMap;
import java.util.Map;

/**
 * The response a MockVolley entry gives: status, body and headers.
 */
public class MockVolleyJsonResponse
{
    public int status;
    public String data;
    public Map<String, String> headers;

    public Map<String, String> getHeaders()
    {
        return headers == null ? new HashMap<String, String>() : headers;
    }
}
