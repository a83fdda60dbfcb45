/*
 * Forwards analytics calls from script to Firebase Analytics. onCreate initializes the Firebase
 * app and caches the analytics instance, and executeFunction logs events or sets user properties
 * through it, so onCreate must run before any command. getConfig returns an empty JSON object
 * without reading any configuration.
 */
package com.taldevik.acecasino;

import android.os.Bundle;

import com.telvator.cobra.NativePlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FirebasePlugin extends NativePlugin {

    public static final String TAG = "Firebase";
    private FirebaseAnalytics mFirebaseAnalytics;

    FirebasePlugin(Main activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(activity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxHelper.getAppContext());
    }

    @Override
    public String executeFunction(String command, Object data) throws JSONException {
        // Parsed for every command, so a non-JSON payload throws before dispatch.
        JSONObject params = new JSONObject(data.toString());
        if (command.equals("logEvent")) {
            Bundle bundle = new Bundle();
            // Every key, name included, becomes a string parameter, e.g. {"name":"spin","bet":5}
            // logs event spin with name="spin" and bet="5".
            for (Iterator iter = params.keys(); iter.hasNext(); ) {
                String key = (String)iter.next();
                bundle.putString(key, params.getString(key));
            }

            mFirebaseAnalytics.logEvent(params.optString("name"), bundle);
        } else if (command.equals("setUserProperty")) {
            // Both fields are required here; a missing one throws JSONException to the caller.
            mFirebaseAnalytics.setUserProperty(params.getString("name"), params.getString("property"));
        } else if (command.equals("getConfig")) {
            return "{}";
        } else {
            Timber.e("FirebasePlugin trying to execute unknown command: " + command);
        }
        return null;
    }
}
