/*
 * Sends every event straight on to the SdkController: it serializes the JSON payload and sends it
 * with the event name, using buildEventMessage to build the message.
 */
package com.ironsource.sdk.controller;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

final class SdkController$11 implements EventCallback {
    private final SdkController controller;
    
    SdkController$11(final SdkController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void onEvent(final String s, final JSONObject jsonObject) {
        final String json = !(jsonObject instanceof JSONObject) ? jsonObject.toString()
                : JSONObjectInstrumentation.toString((JSONObject) jsonObject);
        this.controller.sendMessage(this.controller.buildEventMessage(s, json));
    }
}
