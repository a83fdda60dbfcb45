/*
 * Stand-in for New Relic's Apache HttpClient instrumentation, not project code: delegates to the client.
 */
package com.newrelic.agent.android.instrumentation;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public final class ApacheInstrumentation {
    private ApacheInstrumentation() {
    }

    public static <T> T execute(HttpClient client, HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        return client.execute(request, handler);
    }
}
