package com.taldevik.acecasino;

import com.telvator.cobra.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Plays the engine's native side of Main: the actions and scripts it is handed are recorded. */
@Implements(Main.class)
public class ShadowMain extends ShadowActivity {

    @Implementation
    protected static boolean performActionNative(String action, String arg1) {
        Engine.actions.add(new String[] {action, arg1});
        return true;
    }

    @Implementation
    protected static boolean runScriptNative(String file) {
        Engine.scripts.add(file);
        return true;
    }
}
