/*
 * Cordova plugin with a single action, "start", which reads a JSON object and two strings from the
 * first three arguments and passes them to Main.launchSAKitActivity; any other action returns
 * false. No result is sent on the callback, and a missing argument throws a JSONException to the
 * caller.
 */
package com.taldevik.acecasino.plugins;

import com.taldevik.acecasino.Main;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CocosPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean valid = false;

        if("start".equals(action)) 
        {
        	valid = true;
        	JSONObject loadData = data.getJSONObject(0);
    		String comboID = data.getString(1);
    		String serverUrl = data.getString(2);
        	Main.launchSAKitActivity(loadData, comboID, serverUrl);
        }

        return valid;
    }

}
