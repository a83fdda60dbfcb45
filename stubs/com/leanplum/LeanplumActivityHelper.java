/*
 * Stand-in for the Leanplum SDK's activity helper (com.leanplum.LeanplumActivityHelper), not project
 * code: the stand-in has no in-app messages to show, so it only notes that callbacks are on.
 */
package com.leanplum;

import android.app.Application;

public class LeanplumActivityHelper {
    private static Application sApplication;

    public static void enableLifecycleCallbacks(Application application) {
        sApplication = application;
    }
}
