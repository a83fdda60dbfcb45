/*
 * Shows or hides a splash view for native callers. executeFunction accepts show or hide and
 * switches the view's visibility on the UI thread, returning null in both cases.
 */
package com.telvator.cobra;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;

public class SplashScreenPlugin extends NativePlugin {

    private View splashView;

    public SplashScreenPlugin(Activity activity) {
        super(activity);
    }

    public void setSplashView(View v) {
        splashView = v;
    }

    @Override
    public String executeFunction(String function, Object args) throws JSONException {
        if ("show".equals(function)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    splashView.setVisibility(View.VISIBLE);
                }
            });
        }
        else if ("hide".equals(function)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // GONE also frees the layout space the splash held; any other function name
                    // does nothing.
                    splashView.setVisibility(View.GONE);
                }
            });
        }

        return null;
    }

}
