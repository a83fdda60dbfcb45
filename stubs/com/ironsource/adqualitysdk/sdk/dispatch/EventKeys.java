// Stand-in: a type of the ad-quality SDK's dispatch package, missing from the sources; only the members the package's files call.
package com.ironsource.adqualitysdk.sdk.dispatch;

/**
 * Keys of the SDK's broadcast events.
 */
final class EventKeys {
    /** The intent extra that carries an event's JSON data. */
    static final String EXTRA_DATA = "data";
}
