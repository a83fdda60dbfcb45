// Stand-in: a type of the ad-quality SDK's dispatch package, missing from the sources; only the members the package's files call.
package com.ironsource.adqualitysdk.sdk.dispatch;

import android.util.Log;

/**
 * Reports the SDK's internal failures to the log.
 */
final class ErrorReporter {
    static void report(String category, String message, Throwable error, boolean always) {
        Log.e(category, message, error);
    }
}
