/*
 * Native plugin that exposes a synchronous "reload" function, forwarding it to the hosting
 * activity and reporting the outcome as a JSON string.
 */
package com.telvator.cocos.lib.plugin;

import android.app.Activity;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.telvator.cocos.lib.SAKitActivity;

import org.json.JSONException;

public class SAKitReloadPlugin extends NativePlugin
{
    public static final String TAG = "Reload";

    private Activity activity = null;

    public SAKitReloadPlugin(Activity a)
    {
        super(a);
        onCreate(a);
    }

    public void onCreate(Activity a)
    {
        this.activity = a;
    }

    @Override
    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException
    {
        // Callback-style calls are not supported; every action reports an invalid command.
        callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND);
    }

    /**
     * Returns null for any action other than "reload". For "reload", a null error from the
     * activity yields {"success":true}; an error such as "not ready" yields {"success":false,
     * "reason":"not ready"}, and an activity not implementing SAKitActivity reports that as the
     * reason.
     */
    @Override
    public String executeFunction(String action, Object args) throws JSONException
    {
        String results = null;
        if (action.equals("reload"))
        {
            String reloadError = "Activity parent is not an instance of SAKitActivity";
            if (activity instanceof SAKitActivity)
            {
                SAKitActivity reloadActivity = (SAKitActivity)activity;
                reloadError = reloadActivity.reloadSAKit(args);
            }
            if (reloadError == null)
            {
                results = "{\"success\":true}";
            }
            else
            {
                results = "{\"success\":false, \"reason\":\"" + reloadError + "\"}";
            }
        }

        return results;
    }
}
