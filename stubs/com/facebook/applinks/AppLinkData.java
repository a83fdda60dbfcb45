/*
 * Stand-in for the Facebook SDK's deferred app link data, not project code: the stand-in has no
 * install attribution, so there is never a deferred link to hand on.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        handler.onDeferredAppLinkDataFetched(null);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
