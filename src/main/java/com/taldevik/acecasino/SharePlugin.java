/*
 * Lets the script side open the system share sheet with a text string through the shareUrl action,
 * and answers any other action with an invalid-command error.
 */
package com.taldevik.acecasino;

import android.content.Intent;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class SharePlugin extends NativePlugin
{
	public static final String TAG = "Share";

	SharePlugin(Main activity)
	{
		super(activity);
	}

	@Override
	public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException
	{
		// Arguments are a JSON array; the first element is the text to share.
		JSONArray params = new JSONArray(args.toString());
		if (action.equals("shareUrl")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, params.getString(0));
            intent.setType("text/plain");
            activity.startActivity(intent);
			// Success is reported once the share activity is started, not when the user finishes
			// sharing.
			callbackContext.success();
		}
        else {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        }
	}
}
