package com.telvator.cobra;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the engine's native side of the bridge: plugin results are recorded by callback id. */
@Implements(PluginUtil.class)
public class ShadowPluginUtil {

    @Implementation
    protected static void onPluginResult(String callbackId, int status, String message) {
        Engine.results.put(callbackId, new Engine.Result(status, message));
    }
}
