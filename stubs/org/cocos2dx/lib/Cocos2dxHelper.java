/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib.Cocos2dxHelper), not project code.
 * The engine's native restart/render calls have no engine behind them here: they count, so a run can
 * tell they were asked for.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

public class Cocos2dxHelper {
    private static Cocos2dxActivity sActivity = null;

    /** How often the engine was asked to restart and to render, since start. */
    public static final AtomicInteger restarts = new AtomicInteger();
    public static final AtomicInteger renders = new AtomicInteger();

    static void init(Cocos2dxActivity activity) {
        sActivity = activity;
    }

    public static Context getAppContext() {
        return sActivity.getApplicationContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        sActivity.runOnGLThread(runnable);
    }

    public static void nativeRestartCocos() {
        restarts.incrementAndGet();
    }

    public static void nativeRender() {
        renders.incrementAndGet();
    }

    public static boolean openURL(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
