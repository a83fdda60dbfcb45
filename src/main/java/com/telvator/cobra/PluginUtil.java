/*
 * Routes plugin calls from native code to Java plugins and adds crash-reporting and Firebase
 * helpers. The constructor stores itself in a static field, and the static executePluginAction and
 * executePluginFunction entry points forward to that latest instance. Actions answer
 * asynchronously through a CallbackContext, while functions return a string directly, with null
 * for every failure. Both kinds check the names, look the plugin up through the PluginProtocol
 * handler and parse args with JSONTokener before calling the plugin.
 */
package com.telvator.cobra;

import com.google.firebase.FirebaseApp;
import com.taldevik.acecasino.CrashlyticsPlugin;
import com.taldevik.acecasino.Main;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONTokener;

public class PluginUtil {

    private static PluginUtil instance = null;

    /**
     * Implemented natively; CallbackContext calls it on the GL thread with a callback id, a status
     * code and JSON text.
     */
    public static native void onPluginResult(String callbackId, int status, String message);

    private PluginProtocol handler = null;

    public PluginUtil(PluginProtocol handler) {
        this.handler = handler;
        // Each new instance replaces the previous one for the static entry points.
        instance = this;
    }

    static void executePluginAction(String plugin, String action, String args, String callbackId) {
        instance.executeAction(plugin, action, args, callbackId);
    }

    static String executePluginFunction(String plugin, String function, String args) {
        return instance.executeFunction(plugin, function, args);
    }

    void executeAction(String plugin, String action, String args, String callbackId) {
        // Created before validation, so even a bad plugin or action name is answered on the same
        // callback id.
        CallbackContext callbackContext = new CallbackContext(handler.getActivity(), callbackId);

        if (plugin == null || plugin.length() == 0) {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN);
            return;
        }
        else if (action == null || action.length() == 0) {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND);
            return;
        }

        NativePlugin nativePlugin = handler.getPlugin(plugin);
        if (nativePlugin == null) {
            // The unknown plugin name is sent as the data, quoted as a JSON string.
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN, plugin);
            return;
        }

        try {
            // nextValue returns whichever JSON value args holds (object, array, string, number,
            // boolean or JSONObject.NULL), and the plugin receives it untyped.
            nativePlugin.execute(action, new JSONTokener(args).nextValue(), callbackContext);
        }
        catch (JSONException e) {
            // Malformed args are sent back quoted as the error data; other exceptions from the
            // plugin propagate to the caller.
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_JSON, args);
        }
    }

    public String executeFunction(String plugin, String function, String args) {

        if (plugin == null || plugin.length() == 0)
            return null;

        else if (function == null || function.length() == 0)
            return null;

        NativePlugin nativePlugin = handler.getPlugin(plugin);
        if (nativePlugin == null)
            return null;

        try {
            return nativePlugin.executeFunction(function, new JSONTokener(args).nextValue());
        }
        catch (JSONException e) {
            // Parse failures are indistinguishable from an unknown plugin or a plugin returning
            // null.
            return null;
        }

    }

    public static void log(String message) {
        // Null messages are dropped rather than passed to the crash logger.
        if (message != null)
            CrashlyticsPlugin.log(message);
    }

    public static void setCustomKey(String key, String value) {
        CrashlyticsPlugin.setCustomKey(key, value);
    }

    public static void recordException(Exception exception) {
        CrashlyticsPlugin.recordException(exception);
    }

    public static void notify(String error) {
        // Wraps the text in a new Exception, so it is recorded like a thrown one, with this call's
        // stack trace.
        recordException(new Exception(error));
    }

    public static void init(Main main) {
        FirebaseApp.initializeApp(main);
    }

    public static String getNewRelicApiKey() {
        return "YOUR_NEW_RELIC_APP_TOKEN";
    }

    public interface PluginProtocol {
        public Cocos2dxActivity getActivity();
        public NativePlugin getPlugin(String name);
    }

}
