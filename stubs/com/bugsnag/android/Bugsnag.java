/*
 * Stand-in for the Bugsnag client (com.bugsnag.android.Bugsnag, the v4 API the code calls), not
 * project code. There is no Bugsnag service here: the user, breadcrumbs and reports are kept in memory.
 */
package com.bugsnag.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Bugsnag {
    private static volatile boolean sStarted = false;
    private static volatile String[] sUser = new String[3];

    public static final List<String> breadcrumbs = new ArrayList<>();
    public static final List<Throwable> reports = new ArrayList<>();

    private Bugsnag() {
    }

    public static void init(Context context) {
        sStarted = true;
    }

    public static boolean isStarted() {
        return sStarted;
    }

    public static void setUser(String id, String email, String name) {
        sUser = new String[] {id, email, name};
    }

    public static String[] getUser() {
        return sUser.clone();
    }

    public static void leaveBreadcrumb(String message, BreadcrumbType type, Map<String, String> metadata) {
        synchronized (breadcrumbs) {
            breadcrumbs.add(type + ": " + message + " " + metadata);
        }
    }

    public static void notify(Throwable exception) {
        synchronized (reports) {
            reports.add(exception);
        }
    }
}
