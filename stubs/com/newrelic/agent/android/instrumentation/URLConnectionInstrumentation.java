/*
 * Stand-in for New Relic's URLConnection instrumentation, not project code: hands the connection back
 * as it is (no monitoring here).
 */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation {
    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
