/*
 * Stand-in for New Relic's agent entry point (com.newrelic.agent.android.NewRelic), not project code.
 * There is no monitoring service here: the builder keeps the token and build and start() marks the
 * agent started.
 */
package com.newrelic.agent.android;

import android.content.Context;

public class NewRelic {
    private static volatile boolean started = false;

    private final String token;
    private String build;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public NewRelic withApplicationBuild(String build) {
        this.build = build;
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }
}
