/*
 * Plugin that stores its activity and calls the base onCreate, overriding no command handlers of
 * its own.
 */
package com.taldevik.acecasino;

import android.app.Activity;

import com.telvator.cobra.NativePlugin;

public class NewRelicPlugin extends NativePlugin {
	public static final String TAG = "NewRelic";

    public NewRelicPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
