package com.taldevik.acecasino;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the game script to the Big Fish SDK; deep link delivery is a one-shot handoff held in
 * static fields shared by all instances.
 */
public class BigFishSDKPlugin extends NativePlugin {
    public static final String TAG = "BigFishSDK";

    private static JSONObject deepLinkData;
    private static CallbackContext deepLinkCallback;

    BigFishSDKPlugin(Main activity) {
        super(activity);
    }

    @Override
    public void execute(String methodName, Object param, CallbackContext callbackContext) throws JSONException {
        switch( methodName ) {
            case "setZendeskData": {
                Type t = new TypeToken<Map<Long, String>>() {}.getType();
                Map<Long, String> dataMap = new Gson().fromJson(param.toString(), t);
                bfgGameReporting.sharedInstance().setCustomData( dataMap );
                break;
            }

            case "showHelpCenter":
                bfgManager.sharedInstance().showSupport();
                break;

            // Whichever side arrives first waits: a stored link is delivered once and cleared,
            // otherwise the callback is parked until handleDeepLink runs.
            case "getDeepLink":
                synchronized (BigFishSDKPlugin.class) {
                    if( deepLinkData != null ) {
                        callbackContext.success( deepLinkData );
                        deepLinkData = null;
                    }
                    else {
                        // A later getDeepLink replaces any parked callback, so only the newest
                        // caller receives the link.
                        deepLinkCallback = callbackContext;
                    }
                }
                break;

            default:
                callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, methodName);
        }
    }

    /**
     * Delivers to a waiting callback once and clears it; if none is waiting, the link is kept,
     * replacing any undelivered earlier one.
     */
    public static synchronized void handleDeepLink(JSONObject data, Main main) {
        if( deepLinkCallback != null ) {
            deepLinkCallback.success( data );
            deepLinkCallback = null;
        }
        else {
            deepLinkData = data;
        }
    }
}
