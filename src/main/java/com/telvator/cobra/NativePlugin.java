package com.telvator.cobra;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the plugins the game reaches through PluginUtil: the activity's lifecycle, results and
 * intents are forwarded to every plugin; a plugin answers the actions and functions it knows.
 */
public class NativePlugin {

    protected Activity activity;

    public NativePlugin(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onLogin(JSONObject loginResponse) {
    }

    /**
     * Login waits until every plugin has run the callback; a plugin with nothing to wait for runs
     * it at once.
     */
    public void blockLogin(Runnable callback) {
        callback.run();
    }

    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException {
        callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
    }

    public String executeFunction(String function, Object args) throws JSONException {
        return null;
    }
}
