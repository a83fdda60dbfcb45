package com.telvator.bfglib.bfgnetworking;

import java.util.regex.Pattern;

/**
 * One entry of MockVolley's control list: the request it matches and the response it gives.
 */
public class MockVolleyJson
{
    public MockVolleyJsonRequest request;
    public MockVolleyJsonResponse response;

    public static class MockVolleyJsonRequest
    {
        /** GET, POST...; null matches any method. */
        public String method;
        /** A regular expression the whole URL must match. */
        public String url;
        /** A regular expression the whole body must match. */
        public String body;

        public boolean matchesUrl(String requestUrl)
        {
            return url != null && Pattern.compile(url).matcher(requestUrl).matches();
        }

        public boolean matchesBody(String requestBody)
        {
            return body != null && Pattern.compile(body, Pattern.DOTALL).matcher(requestBody).matches();
        }
    }
}
