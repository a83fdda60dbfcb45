/*
 * Cordova plugin for Amazon in-app purchasing. "setup" registers an observer bound to the current
 * activity, and "makePurchase" starts a purchase for the SKU given as the first argument. The
 * callback only reports whether the request was started. The purchase outcome reaches the page
 * later, when the observer injects a call to a window.plugins.amazonInAppPurchase function into
 * the web view. "setup" therefore has to run before any purchase, or this plugin's observer will
 * not receive the response.
 */
package com.taldevik.acecasino.plugins;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonInAppPurchase extends CordovaPlugin {
	public static final String TAG = "AmazonInAppPurchase";
	
	AmazonPurchaseObserver mObserver = null;
	
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean validAction = true;
        Status status = Status.OK;
        if (action.equals("setup")) 
        {
        	mObserver = new AmazonPurchaseObserver(cordova.getActivity());
			PurchasingManager.registerObserver(mObserver);
        }
        else if (action.equals("makePurchase"))
        {
        	try
        	{
	        	String sku = data.getString(0);
	        	PurchasingManager.initiatePurchaseRequest(sku);
        	}
        	catch(Exception e)
        	{
        		// Any failure, including a missing or non-string first argument, sends an ERROR
        		// result instead of throwing.
        		status = Status.ERROR;
        	}
        }
        else
        {
        	// Unknown actions return false and send no result on the callback.
        	validAction = false;
        }
        
        if(validAction)
        {
          PluginResult pr = new PluginResult(status);
          callbackContext.sendPluginResult(pr);
        }
        
        return validAction;
    }
    
    private class AmazonPurchaseObserver extends BasePurchasingObserver 
	{
        public AmazonPurchaseObserver(Context context) {
			super(context);
		}
        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        	Log.d(TAG, purchaseResponse.toString());
        	final PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
        	final StringBuilder jsResponse = new StringBuilder();      
        	String jsFunctionName = null;
        	final JSONObject result = new JSONObject();
        	try 
        	{
        		// Every response carries requestId and userId; only a successful one also adds the
        		// receipt's item type, SKU and purchase token.
        		result.put("requestId", purchaseResponse.getRequestId()).put("userId", purchaseResponse.getUserId());

				if (status == PurchaseRequestStatus.SUCCESSFUL)
        		{
					result.put("itemType", purchaseResponse.getReceipt().getItemType())
					.put("sku", purchaseResponse.getReceipt().getSku())
	        		.put("token", purchaseResponse.getReceipt().getPurchaseToken());
					jsFunctionName = "purchaseSucceeded";
        		}
        		else if (status == PurchaseRequestStatus.FAILED)
        		{
        			jsFunctionName = "purchaseFailed";
        		}
        		else if (status == PurchaseRequestStatus.INVALID_SKU)
        		{
        			jsFunctionName = "purchaseInvalidSku";
        		}
        		else if (status == PurchaseRequestStatus.ALREADY_ENTITLED)
        		{
        			jsFunctionName = "purchaseAlreadyEntitled";
        		}
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
        	
        	// A status outside the four handled ones, or a JSON error thrown before a name was
        	// chosen, sends nothing to the page.
        	if (jsFunctionName != null)
        	{
        		// For a failed request this builds, for example, try {
        		// window.plugins.amazonInAppPurchase.purchaseFailed({"requestId":...,"userId":...});
        		// } catch (e) { }, so a page that lacks the handler simply ignores the call.
        		jsResponse
					.append("try { window.plugins.amazonInAppPurchase.")
					.append(jsFunctionName)
					.append("(")
					.append(result.toString())
					.append("); } catch (e) { }");
        		webView.sendJavascript(jsResponse.toString());
        	}
        	
        }
        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
            // item data is not used
        }
    }
}
