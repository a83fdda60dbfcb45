/*
 * Stand-in for the Facebook SDK's app events logger, not project code: it counts app activations.
 */
package com.facebook.appevents;

import android.app.Application;

import java.util.concurrent.atomic.AtomicInteger;

public class AppEventsLogger {
    public static final AtomicInteger activations = new AtomicInteger();

    public static void activateApp(Application application) {
        activations.incrementAndGet();
    }
}
