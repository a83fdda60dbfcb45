/*
 * Native plugin registered under the "Loader" tag that answers a single action, "getLoadData". The
 * reply is one JSON object holding the fragment's load data, parsed as a nested object, together
 * with the combo ID and server URL. Any other action is answered with ERROR_INVALID_COMMAND, and
 * the remaining interface methods do nothing.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.content.Intent;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosLoaderPlugin implements NativePlugin {
    public static final String TAG = "Loader";
    
    @Override
    public void init(Activity activity) {}
    @Override
    public void destroy() {}

    @Override
    public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getLoadData")) {
            JSONObject obj = new JSONObject();
            try {
                // The load data must be a JSON object string; a parse failure is caught below and
                // sent back as an error message instead of a result.
                obj.put("loadData", new JSONObject(CasinoCocosFragment.getLoadData()));
                // A null ID or URL makes put remove that key, so the reply simply lacks it.
                obj.put("comboID", CasinoCocosFragment.getComboID());
                obj.put("serverUrl", CasinoCocosFragment.getServerUrl());
                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                DbgUtils.loge(e);
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        }
    }
    
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
    
    @Override
    public String executeFunction(String action, Object args) throws JSONException {
        return null;
    }
}
