/*
 * Bridges script commands to Firebase Crashlytics. onCreate initializes the Firebase app, and
 * onLogin tags reports with the player's characterID. executeFunction maps command strings to
 * custom keys, breadcrumb logs, or deliberate crash, ANR and hang tests. The static helpers wrap
 * the Crashlytics singleton, so other classes can log or record exceptions without a plugin
 * instance. onLogin catches the IllegalStateException that FirebaseCrashlytics.getInstance throws
 * when no Firebase app is initialized, and records it instead of letting it escape.
 */
package com.taldevik.acecasino;

import android.widget.Toast;

import com.telvator.cobra.NativePlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CrashlyticsPlugin extends NativePlugin {

    public static final String TAG = "Crashlytics";

    CrashlyticsPlugin(Main activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(activity);
    }

    @Override
    public void onLogin(JSONObject params) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(params.optString("characterID"));
        } catch (IllegalStateException e) {
            recordException(e);
        }
    }

    @Override
    public String executeFunction(String command, Object data) throws JSONException {
        // Every command parses data as a JSON object first, so a payload that is not valid JSON
        // throws JSONException out of this method before any branch runs.
        JSONObject params = new JSONObject(data.toString());
        if (command.equals("nativeCrash")) {
            nativeCrash();
        } else if (command.equals("anrTest")) {
            // The endless loop is posted to the UI thread, so the main looper stops dispatching
            // input, which is the condition the system reports as Application Not Responding.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(activity, "Starting ANR Test", Toast.LENGTH_LONG).show();
                    Timber.d("ANR Test");
                    // Block the UI thread indefinitely to trigger an ANR
                    while (true) {
                    }
                }
            });
        } else if (command.equals("set")) {
            FirebaseCrashlytics.getInstance().setCustomKey(params.optString("key"), params.optString("value"));
        } else if (command.equals("log")) {
            // Both log and nslog record the raw data string, so the breadcrumb holds the full JSON
            // text rather than one field.
            FirebaseCrashlytics.getInstance().log(data.toString());
        } else if (command.equals("nslog")) {
            FirebaseCrashlytics.getInstance().log(data.toString());
        } else if (command.equals("crash")) {
            throw new RuntimeException("Test Crash"); // Force a crash
        } else if (command.equals("softLock")) {
            Timber.d("Soft Lock Test");
            // Unlike anrTest, this spins on whatever thread called executeFunction, so that caller
            // hangs instead of the UI thread specifically.
            while (true) {

            }
        } else if (command.equals("notify")) {
            try {
                // Splits the stack on LF or CRLF line ends and rejoins the lines as one bracketed,
                // comma-separated string, e.g. "a\r\nb" becomes "[a, b]", so the whole trace fits
                // in a single log entry.
                String StackString = Arrays.toString(params.optString("stack").split("\\r?\\n"));
                // Produces "context : message : [frames]" and hands it to the static notify, which
                // only writes a Crashlytics log line.
                notify(params.optString("context") + " : " + params.optString("message") + " : " + StackString);
            } catch (Exception e) {
                Timber.e(e, "Failure with notify");
                recordException(e);
            }
        } else {
            Timber.e("CrashlyticsPlugin trying to execute unknown command: " + command);
        }
        // Every branch that returns gives null, so no command hands a value back to the script
        // side.
        return null;
    }

    public static native void nativeCrash();

    public static void notify(String message) {
        log(message);
    }

    public static void setCustomKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void recordException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void log(String string) {
        FirebaseCrashlytics.getInstance().log(string);
    }
}
