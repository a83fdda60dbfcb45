package com.taldevik.acecasino;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;

import com.telvator.cobra.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Plays the engine's native side of Main: the actions and scripts it is handed are recorded. */
@Implements(Main.class)
public class ShadowMain extends ShadowActivity {

    @RealObject
    private Main realMain;

    /**
     * This device has no Play services, so binding its advertising-id service fails, as on a
     * device without them (Robolectric's bindService otherwise reports success and never hands
     * a binder, and the Facebook SDK's workers wait for it forever on AsyncTask's pool).
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        reflector(MainReflector.class, realMain).onCreate(savedInstanceState);
    }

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

    @ForType(Main.class)
    interface MainReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
