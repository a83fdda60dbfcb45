/*
 * Gives the script side one command, shareUrl, which opens the system share flow with a URL as
 * plain text and replies at once with an empty OK result; any other command gets an
 * invalid-command error.
 */
package com.taldevik.acecasino.cocos;

import android.content.Intent;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class SharePlugin extends NativePlugin
{
	public static final String TAG = "Share";
	
	public void execute(String functionName, Object args, CallbackContext callbackCtx) throws JSONException
	{
		// Parsed for every command, so args must be a JSON array even for unknown names, and the
		// URL is its first element.
		JSONArray arr = new JSONArray(args.toString());

		if( functionName.equals("shareUrl") )
		{
			String url = arr.getString(0);
			Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(Intent.EXTRA_TEXT, url);
	        intent.setType("text/plain");
	        cocos.getActivity().startActivity(intent);
	        // Replies right after launching, without waiting for the user's choice.
	        callbackCtx.sendPluginResult(new PluginResult(PluginResult.Status.OK, (String)null));
		}
		else
		{
			callbackCtx.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, functionName);
		}
	}
}
