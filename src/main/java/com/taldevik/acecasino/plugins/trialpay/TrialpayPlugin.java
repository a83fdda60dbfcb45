/*
 * Cordova plugin that, for the showOfferWall action, opens a web page in TrialpayPluginActivity
 * and resolves the JavaScript callback when that activity returns.
 */
package com.taldevik.acecasino.plugins.trialpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TrialpayPlugin extends CordovaPlugin {

	/**
	 * Holds the callback from the most recent showOfferWall call so onActivityResult can answer
	 * it. A later call replaces it.
	 */
	private CallbackContext mCallbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean success = "showOfferWall".equals(action);
		if (success)
		{
			mCallbackContext = callbackContext;
			String url = args.getString(0);
			Log.d("TrialpayPlugin","TrialpayPlugin called with url: "+url);
			Intent intent = new Intent(cordova.getActivity(),TrialpayPluginActivity.class);
			intent.putExtra("url", url);
			cordova.startActivityForResult(this, intent, 1);
			// With keepCallback set, this NO_RESULT leaves the JavaScript callback open until
			// onActivityResult resolves it.
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true); // Keep callback
			callbackContext.sendPluginResult(pr);
		}
		return success;
	}
	
	   /*
    *  And then the Cordova implementation of onActivityResult
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Any result code other than RESULT_OK is reported as the error "failed". requestCode is not
	// checked.
	if (resultCode == Activity.RESULT_OK)
		mCallbackContext.success();
	else
		mCallbackContext.error("failed");
    }	

}
