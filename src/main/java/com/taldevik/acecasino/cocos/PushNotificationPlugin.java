/*
 * Hands push payloads arriving from outside the script side over to it, either immediately or
 * through a one-slot buffer. recievedPushNotification posts straight to the CocosFragment once the
 * script has signalled readiness with setReadyForPushNotifications. Otherwise it keeps the latest
 * payload, which getPushNotificationData later returns and clears.
 */
package com.taldevik.acecasino.cocos;

import com.telvator.cocos.lib.CocosFragment;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;
import com.taldevik.acecasino.SAFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationPlugin extends NativePlugin
{
	public static final String TAG = "PushNotification";
	
	/**
	 * Holds at most one payload, and a newer one overwrites an unread one.
	 */
	private static String pendingPushNotificationData;
	private static boolean jsReadyForPushNotifications;
	
	public void execute(String functionName, Object args, CallbackContext callbackCtx) throws JSONException
	{
		if( functionName.equals("getPushNotificationData") )
		{
			// Sends null when nothing is waiting, then empties the slot so each payload is
			// delivered once.
			callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, pendingPushNotificationData));
			pendingPushNotificationData = null;
		}
		else if( functionName.equals("setReadyForPushNotifications") )
		{
			// args is a JSON array whose first element is the ready flag.
			JSONArray arr = new JSONArray(args.toString());
			jsReadyForPushNotifications = arr.getBoolean(0);
			callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		}
        else if( functionName.equals("getFirebaseToken") )
        {
            JSONObject result = new JSONObject();
            // The token is whatever SAFirebaseMessagingService.getToken returns for the host
            // activity.
            result.put("token", SAFirebaseMessagingService.getToken(this.cocos.getActivity()));
            callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }
		else
		{
			callbackCtx.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, functionName);
		}
	}
	
	// Posts the data to JS directly when it is ready, otherwise buffers it until JS asks for it
	public static void recievedPushNotification(final String data)
	{
		if( data == null ) return;
		
		// With no fragment yet, the payload falls back to the buffer even if JS is ready.
		CocosFragment fragment = (CocosFragment) CocosFragment.instance();
		if( fragment != null && jsReadyForPushNotifications )
		{
			fragment.performAction("postPushNotificationData", data);
		}
		else
		{
			pendingPushNotificationData = data;
		}
	}
}
