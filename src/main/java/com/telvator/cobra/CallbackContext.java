/*
 * Answers one plugin call back to the native side. Each success and error overload wraps a status
 * and an optional payload in a PluginResult. sendPluginResult then posts it to the Cocos2d-x GL
 * thread, where PluginUtil.onPluginResult receives the stored callback id, the numeric status and
 * the data string.
 */
package com.telvator.cobra;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class CallbackContext {

    private Cocos2dxActivity activity;
    /**
     * Identifies which native request this context answers and is passed unchanged with every
     * result.
     */
    private String mCallbackID;

    public CallbackContext(Cocos2dxActivity activity, String callbackID) {
        this.activity = activity;
        this.mCallbackID = callbackID;
    }

    public void success() {
        // With no message, the data becomes the status text as a quoted JSON string, e.g. "Ok"
        // with its quotes.
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error() {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
    }

    public void error(String message)
    {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void sendPluginResult(PluginResult.Status status) {
        sendPluginResult(new PluginResult(status));
    }

    public void sendPluginResult(PluginResult.Status status, String message) {
        sendPluginResult(new PluginResult(status, message));
    }

    public void sendPluginResult(final PluginResult result) {
        // Callers may report from any thread; posting here means the native callback always runs
        // on the GL thread, after this method has returned.
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PluginUtil.onPluginResult(mCallbackID, result.getStatus(), result.getData());
            }
        });
    }

}
