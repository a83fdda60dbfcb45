/*
 * Routes purchase commands from script to a store-specific manager and sends each asynchronous
 * result back through the caller's CallbackContext. The manager is picked once in init from the
 * stored "marketSource" value, so init must run before execute is called. Results come back
 * through PurchaseCallbackHandler, which wraps one CallbackContext per request and turns a manager
 * outcome into an OK or ERROR plugin result. Error reports sent from script are posted as a form
 * to a remote endpoint on a background thread.
 */
package com.telvator.cocos.lib.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.SANativeUtil;
import com.telvator.cocos.lib.plugin.PluginResult.Status;
import com.telvator.cocos.lib.purchasing.AmazonInAppPurchaseManager;
import com.telvator.cocos.lib.purchasing.GoogleInAppPurchaseManager;
import com.telvator.cocos.lib.purchasing.InAppPurchaseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchasePlugin implements NativePlugin {
	
	/**
	 * Status codes shared by the managers, this plugin and script. The handler treats only
	 * PURCHASE_SUCCESS as OK and every other value as an error.
	 */
	public final static int PURCHASE_SUCCESS = 0;
	public final static int PURCHASE_FAILED = 1;
	public final static int PURCHASE_CANCELED = 2;
	public static final String TAG = "Purchasing";
	
	/**
	 * Null until init finds a recognised store name, and stays null for any other name.
	 */
	private InAppPurchaseManager mPurchaseManager;
	
	@Override
	public void init(Activity activity) {
		// Any double quotes are removed before the comparison, so a stored value of "google"
		// wrapped in quotes still matches google.
		String storeName = SANativeUtil.getStoredValue("marketSource").replace("\"", "");
		if (storeName.equals("google")) {
			mPurchaseManager = new GoogleInAppPurchaseManager();
		}
		else if (storeName.equals("amazon")) {
			mPurchaseManager = new AmazonInAppPurchaseManager();
		}
		
		if (mPurchaseManager != null) {
			mPurchaseManager.init(activity);
		}
		else {
			// Only logs here. The manager stays null, so later calls that need it have nothing to
			// delegate to.
			DbgUtils.logf("Failed to initialize purchasing manager for market source %s, is this recoverable?", storeName);
		}
	}

	@Override
	public void destroy() {
		if (mPurchaseManager != null) {
			mPurchaseManager.destroy();
		}
	}

	@Override
	public void execute(String action, Object data, CallbackContext callbackContext) throws JSONException {
		// Arguments arrive as a JSONArray of strings, and the meaning of each position depends on
		// the action.
		JSONArray args = (JSONArray)data;
		DbgUtils.logf("InAppPurchasePlugin.execute(command=%s, args=%s)", action,args.toString());
		// requestPurchase takes the product ID at index 0 and the transaction ID at index 1. A
		// false return means the request never started, so an error is sent at once; otherwise the
		// handler answers later.
		if (action.equals("requestPurchase")) {
			boolean ok = mPurchaseManager.requestPurchase(args.getString(0), args.getString(1), new PurchaseCallbackHandler(callbackContext));
			if (!ok) {
				callbackContext.error();
			}
		}
		else if (action.equals("consumePurchase")) {
			// Consuming sends no result back to script, and the manager's boolean return is
			// ignored.
			mPurchaseManager.consumePurchase(args.getString(0));
		}
		else if (action.equals("checkPurchases")) {
			// The answer arrives later through onMultiPurchaseResult on the handler.
			mPurchaseManager.checkPurchases(new PurchaseCallbackHandler(callbackContext));
		}
		else if (action.equals("onPurchaseError")) {
			// The combo ID at index 0 is appended to the endpoint path, and the text at index 1
			// becomes the posted data.
			sendDebugInfo(args.getString(0), args.getString(1));
		}
		else {
			// Unknown actions are answered with ERROR_INVALID_COMMAND and the action name.
			callbackContext.sendPluginResult(Status.ERROR_INVALID_COMMAND, action);
		}
	}

	@Override
	public String executeFunction(String command, Object args) throws JSONException {
		// This isn't implemented
		return null;
	}


	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no manager was created.
		return (mPurchaseManager != null) ? mPurchaseManager.handleActivityResult(requestCode, resultCode, data) : false;
	}
	
	private void sendDebugInfo(final String comboID, final String info) {
		// The network call runs on its own thread so execute returns without waiting. Any failure
		// is only printed and is never reported to script.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errorUrl = "https://casino.example/cardace/android_market/collectDebugInfo/" + comboID;
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(errorUrl);
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					// The text is base64-encoded with DEFAULT flags, which insert line breaks, and
					// is sent as the single form field "data".
					nameValuePairs.add(new BasicNameValuePair("data", Base64.encodeToString(info.getBytes(), Base64.DEFAULT)));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpClient.execute(httpPost);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Handler class for relaying purchase events to JavaScript callbacks
	 */
	private static class PurchaseCallbackHandler implements InAppPurchaseManager.PurchaseCallback, InAppPurchaseManager.MultiPurchaseCallback {
		
		/**
		 * Each handler serves one request and sends one plugin result for each callback it
		 * receives.
		 */
		private CallbackContext mCallbackContext;
		public PurchaseCallbackHandler(CallbackContext callbackContext) {
			mCallbackContext = callbackContext;
		}
		

		@Override
		public void onPurchaseResult(String purchaseData, int status, String data) {
			DbgUtils.logf("InAppPurchasePlugin.onPurchaseResult(%s, %d, %s)", purchaseData, status, data);
			PluginResult pr;
			JSONObject resultObj = new JSONObject();
			try {
				resultObj.put("purchaseData", purchaseData);
				resultObj.put("purchaseStatus", status);
				if (status == PURCHASE_SUCCESS) {
					if (data != null) {
						resultObj.put("data", data);
					}
					DbgUtils.logf("InAppPurchasePlugin.onPurchaseResult(): returning %s to js world", resultObj.toString());
					pr = new PluginResult(Status.OK,resultObj);
				}
				else {
					if (data != null) {
						resultObj.put("error", data);
					}
					pr = new PluginResult(Status.ERROR, resultObj);
				}
			} catch (JSONException e) {
				DbgUtils.loge(e);
				pr = new PluginResult(Status.ERROR, e.getMessage());
			}
			catch (Exception e) {
				DbgUtils.loge(e);
				pr = new PluginResult(Status.ERROR, e.getMessage());
			}
			DbgUtils.logf("calling %s.sendPluginResult(%s)", mCallbackContext.getClass().getName(), pr.toString());
			mCallbackContext.sendPluginResult(pr);
		}


		@Override
		public void onMultiPurchaseResult(String purchasesList, int errorCode, String message) {
			
			PluginResult pr;
			
			// A nonzero code sends the message as the error. The list is parsed only on success,
			// and text that is not a valid JSON array also becomes an error.
			if (errorCode != 0) {
				pr = new PluginResult(Status.ERROR, message);
			}
			else {
				try {
					JSONArray arr = new JSONArray(purchasesList);
					pr = new PluginResult(Status.OK,arr);
				} catch (JSONException e) {
					pr = new PluginResult(Status.ERROR, e.getMessage());
				}
			}
			
			mCallbackContext.sendPluginResult(pr);
		}

	}

}
