// Stand-in: a type of the ad-quality SDK's dispatch package, missing from the sources; only the members the package's files call.
package com.ironsource.adqualitysdk.sdk.dispatch;

/**
 * The shared lock and position of a string-constant loop.
 */
final class StringCipherState {
    static final Object lock = new Object();
    static int index;
}
