/*
 * Connects a game's script layer to the Bugsnag crash-reporting SDK on Android. The static init
 * method registers the Cocos2d-x integration, starts the SDK and sets a shared flag. onLogin,
 * recordException and most commands check that flag and return early before it is set. onLogin
 * prepares cache directories and attaches the player to reports. executeFunction turns named
 * commands with JSON parameters into SDK calls or native methods.
 */
package com.taldevik.acecasino;

import android.util.Log;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.BugsnagCocos2dxPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BugsnagPlugin extends NativePlugin {

    /**
     * Written only by init; read by instance and static methods to skip SDK calls until the SDK
     * has been started.
     */
    static boolean initialized = false;
    public static final String TAG = "Bugsnag";

    BugsnagPlugin(Main activity) {
        super(activity);
    }

    @Override
    public void onLogin(JSONObject data) {
        // Before init, neither the cache directories nor the user are set up.
        if(!initialized) {
            return;
        }
        // A directory is created only when missing; an exception here skips the remaining
        // directories but is caught, so the user is still set below.
        try {
            //Add cachedir for ndk client library
            File errorCacheDirectory = new File(activity.getCacheDir(), "bugsnag-errors");
            if (!errorCacheDirectory.isDirectory()) {
                Log.w(TAG, "creating directory " + activity.getCacheDir() + "/bugsnag-errors");
                errorCacheDirectory.mkdirs();
            }
            File sessionCacheDirectory = new File(activity.getCacheDir(), "bugsnag-sessions");
            if (!sessionCacheDirectory.isDirectory()) {
                Log.w(TAG, "creating directory " + activity.getCacheDir() + "/bugsnag-sessions");
                sessionCacheDirectory.mkdirs();
            }
            File nativeCacheDirectory = new File(activity.getCacheDir(), "bugsnag-native");
            if (!nativeCacheDirectory.isDirectory()) {
                Log.w(TAG, "creating directory " + activity.getCacheDir() + "/bugsnag-native");
                nativeCacheDirectory.mkdirs();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onLogin()", ex);
            PluginUtil.recordException(ex);
        }
        // optString returns an empty string for a missing key, so absent fields become empty
        // values rather than errors; the name is always empty here.
        try {
            Bugsnag.setUser(
                    data.optString("characterID"),
                    data.optString("handle"),
                    "");
        } catch (Exception ex){
            Log.e(TAG, "onLogin()", ex);
            PluginUtil.recordException(ex);
        }
    }

    @Override
    public String executeFunction(String fxName, Object fxParamObj) throws JSONException {
        // Parsing runs before dispatch, so every command, nativeCrash included, needs
        // JSON-parsable parameters; a parse failure propagates as JSONException.
        JSONObject params = new JSONObject(fxParamObj.toString());

        if( fxName.equals("nativeCrash") ) {
            Log.e(TAG, "Triggering native Crash");
            nativeCrash();

        } else if( fxName.equals("setUser") ) {
            if(!initialized) {
                return null;
            }
            // Unlike onLogin, the second value comes from the email key and a name is passed.
            Bugsnag.setUser(params.optString("characterID"),
                    params.optString("email"),
                    params.optString("name"));

        } else if( fxName.equals("leaveBreadcrumb") ) {
            try {
                // A one-entry map from the key to the value; the log line below runs even before
                // init, only the SDK call is skipped.
                HashMap<String, String> breadcrumbMetaData = new HashMap<String, String>() {{
                    put(params.optString("key"), params.optString("value"));
                }};
                Log.d(TAG, "leaveBreadcrumb " + params.optString("key") + "," + params.optString("value"));
                if(!initialized) {
                    return null;
                }
                Bugsnag.leaveBreadcrumb(params.optString("key"), BreadcrumbType.LOG, breadcrumbMetaData);
            } catch (Exception ex) {
                Log.e(TAG, "Failure with leaveBreadcrumb", ex);
                recordException(ex);
            }

        } else if( fxName.equals("startSession") ) {
            if(!initialized) {
                return null;
            }
            startSession();

        } else if( fxName.equals("pauseSession") ) {
            if(!initialized) {
                return null;
            }
            pauseSession();

        } else if( fxName.equals("resumeSession") ) {
            if(!initialized) {
                return null;
            }
            resumeSession();

        }  else if( fxName.equals("disableNdkCrashReporting") ) {
            if(!initialized) {
                return null;
            }
            disableNdkCrashReporting();

        }  else if( fxName.equals("enableNdkCrashReporting") ) {
            if(!initialized) {
                return null;
            }
            enableNdkCrashReporting();

        } else if (fxName.equals("anrTest")) {
            // Blocks the UI thread on purpose to provoke an ANR
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "ANR Test");
                    while(true){}
                }
            });
        } else if( fxName.equals("notify") ){
            try{
                Throwable ex = new Throwable(
                        params.optString("context") +
                                " : " +
                                params.optString("message")
                );
                // Each stack line is expected as "method@file"
                String[] stackString = params.optString("stack").split("\\r?\\n");
                if(stackString.length > 0) {
                    StackTraceElement[] stackElements = new StackTraceElement[stackString.length];
                    int count = 0;
                    for (int i = 0; i < stackString.length; i++) {
                        String[] line = stackString[i].split("@");
                        if (line.length >= 2) {
                            stackElements[count++] = new StackTraceElement("JS", line[0], line[1], 0);
                        }
                    }
                    // count is the number of filled slots, so the copy trims the unused tail:
                    // three lines with one lacking '@' give two elements. An empty stack splits
                    // into one empty line and leaves an empty trace.
                    ex.setStackTrace(Arrays.copyOf(stackElements, count));
                }
                // The Throwable is built either way; only sending it depends on the flag.
                if(!initialized) {
                    return null;
                }
                Bugsnag.notify(ex);
            } catch (Exception ex) {
                Log.e(TAG, "Failure with notify", ex);
                recordException(ex);
            }
        } else {
            // Unknown names, like every branch, return null.
            Log.e(TAG, "Bugsnag trying to execute unknown command: "+fxName);
        }
        return null;
    }

    /**
     * The Cocos2d-x integration is registered before the SDK starts, and the flag is set only
     * after Bugsnag.init returns.
     */
    public static void init(Main activity) {
        BugsnagCocos2dxPlugin.register();
        Bugsnag.init(activity);
        BugsnagPlugin.initialized = true;
    }

    /**
     * Also used by the catch blocks above, so their failures are reported only once the SDK is
     * running.
     */
    public static void recordException(Exception ex) {
        if (!BugsnagPlugin.initialized) {
            return;
        }
        Bugsnag.notify(ex);
    }

    /**
     * Implemented in a native library; the bodies run outside Java.
     */
    public static native void nativeCrash();
    private static native void notify(String context, String message);
    private static native void startSession();
    private static native void pauseSession();
    private static native void resumeSession();

    private static native void disableNdkCrashReporting();
    private static native void enableNdkCrashReporting();
}
