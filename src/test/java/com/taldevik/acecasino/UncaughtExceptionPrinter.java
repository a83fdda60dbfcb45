package com.taldevik.acecasino;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM a default handler of uncaught exceptions that prints them, as the JVM does
 * without one. A device always has one; Firebase Crashlytics, once started, hands each uncaught
 * exception on to it, and ends the process (System.exit) where there is none.
 */
public class UncaughtExceptionPrinter extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }
}
