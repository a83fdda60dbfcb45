/*
 * Forwards device connectivity changes to the SdkController, but only while its
 * connectivityUpdatesEnabled flag is set. A change in connection details gets the connection type
 * added, is logged, and is sent as a connectionInfoChanged message. A change in connection type
 * goes through updateConnectionType, and a disconnect is reported there as the type "none".
 */
package com.ironsource.sdk.controller;

import android.content.Context;

import com.ironsource.sdk.service.Connectivity;
import com.ironsource.sdk.utils.Logger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

final class SdkController$1 extends Connectivity.ConnectionListener {
    private final SdkController controller;
    
    SdkController$1(final SdkController controller, final JSONObject jsonObject, final Context context) {
        super(jsonObject, context);
        this.controller = controller;
    }
    
    @Override
    public final void onConnectionInfoChanged(final String s, final JSONObject jsonObject) {
        // The flag is read on every callback, so switching it off stops forwarding right away.
        // Null connection details are dropped without a message.
        if (jsonObject != null && this.controller.connectivityUpdatesEnabled) {
            try {
                // The type is written into the object the listener received, so the logged text
                // and the sent text both carry it.
                jsonObject.put("connectionType", (Object)s);
                final SdkController controller = this.controller;
                final String tag = controller.tag;
                final StringBuilder append = new StringBuilder("device connection info changed: ");
                final String json = !(jsonObject instanceof JSONObject) ? jsonObject.toString()
                        : JSONObjectInstrumentation.toString((JSONObject) jsonObject);
                Logger.i(tag, append.append(json).toString());
                final String createMessage = SdkController.createMessage("connectionInfoChanged",
                        SdkController.createParams("connectionInfo", json, null, null, null, null, null, null, null, false));
                controller.sendMessage(createMessage);
            }
            catch (JSONException ex) {
                // If the put fails, nothing is logged or sent.
                ex.printStackTrace();
            }
        }
    }
    
    @Override
    public final void onConnectionType(final String s) {
        if (this.controller.connectivityUpdatesEnabled) {
            this.controller.updateConnectionType(s);
        }
    }
    
    @Override
    public final void onDisconnected() {
        if (this.controller.connectivityUpdatesEnabled) {
            this.controller.updateConnectionType("none");
        }
    }
}
