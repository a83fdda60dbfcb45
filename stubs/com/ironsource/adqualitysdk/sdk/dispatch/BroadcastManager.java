// Stand-in: a type of the ad-quality SDK's dispatch package, missing from the sources; only the members the package's files call.
package com.ironsource.adqualitysdk.sdk.dispatch;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the SDK's events within the app.
 */
final class BroadcastManager {
    private final LocalBroadcastManager local;

    private BroadcastManager(Context context) {
        local = LocalBroadcastManager.getInstance(context);
    }

    static BroadcastManager getInstance(Context context) {
        return new BroadcastManager(context);
    }

    void sendBroadcast(Intent intent) {
        local.sendBroadcast(intent);
    }
}
