/*
 * Exposes in-app purchasing to script through an InAppPurchaseManager. onCreate creates a
 * GoogleInAppPurchaseManager and initializes it with the activity, and onActivityResult and
 * onDestroy forward lifecycle events to it. execute starts purchase, consume and check requests
 * and assumes onCreate has run. Each request gets a PurchaseCallbackHandler bound to its
 * CallbackContext, which turns the manager's status code and package data into an OK or ERROR
 * plugin result.
 */
package com.taldevik.acecasino;

import android.content.Intent;

import com.telvator.bfglib.UDIDManager;
import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.taldevik.acecasino.purchasing.GoogleInAppPurchaseManager;
import com.taldevik.acecasino.purchasing.InAppPurchaseManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class InAppPurchasePlugin extends NativePlugin {

    public static final String TAG = "Purchasing";

    private InAppPurchaseManager mPurchaseManager;

    InAppPurchasePlugin(Main activity) {
        super(activity);
    }

    /**
     * Status codes given to the callbacks; only PURCHASE_SUCCESS yields an OK result, so failed
     * and canceled are both reported as ERROR.
     */
    public static final int PURCHASE_SUCCESS = 0;
    public static final int PURCHASE_FAILED = 1;
    public static final int PURCHASE_CANCELED = 2;

    @Override
    public void onCreate() {
        mPurchaseManager = new GoogleInAppPurchaseManager();
        mPurchaseManager.init((Cocos2dxActivity)activity);
    }

    @Override
    public void onDestroy() {
        if (mPurchaseManager != null) {
            mPurchaseManager.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseManager != null) {
            mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void execute(String command, Object data, CallbackContext callbackContext) throws JSONException {
        // data must already be a JSONArray; here it is cast, not parsed from a string.
        JSONArray params = (JSONArray) data;
        if (command.equals("requestPurchase")) {
            // A false return means the purchase did not start, and the caller gets a bare error at
            // once; otherwise the reply comes later through the handler.
            if (!mPurchaseManager.requestPurchase(params.getString(0), params.getString(1), new PurchaseCallbackHandler(callbackContext))) {
                callbackContext.error();
            }
        } else if (command.equals("consumePurchase")) {
            mPurchaseManager.consumePurchase(params.getString(0), new PurchaseCallbackHandler(callbackContext));
        } else if (command.equals("checkPurchases")) {
            mPurchaseManager.checkPurchases(new PurchaseCallbackHandler(callbackContext));
        } else {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, command);
        }
    }

    /**
     * Implements both callback types, so one class serves single and multi-result requests; it
     * holds only the CallbackContext it replies on.
     */
    private static class PurchaseCallbackHandler implements InAppPurchaseManager.PurchaseCallback, InAppPurchaseManager.MultiPurchaseCallback{

        private CallbackContext mCallbackContext;

        public PurchaseCallbackHandler(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        @Override
        public void onPurchaseResult(String unitPackage, int status, String data) {
            PluginResult result;
            try {
                // unitPackage must be a JSON object string; purchaseStatus and, when present,
                // bfgUDID are added, and data goes under data on success or under error otherwise,
                // e.g. status 2 with data "x" gives ERROR with purchaseStatus 2 and error "x".
                JSONObject json = new JSONObject(unitPackage);
                json.put("purchaseStatus", status);
                if (UDIDManager.bfgUDID() != null) {
                    json.put("bfgUDID", UDIDManager.bfgUDID());
                }
                Timber.d("onPurchaseResult " + unitPackage);
                if (status == PURCHASE_SUCCESS) {
                    if (data != null) json.put("data", data);
                    result = new PluginResult(PluginResult.Status.OK, json);
                } else {
                    if (data != null) json.put("error", data);
                    result = new PluginResult(PluginResult.Status.ERROR, json);
                }
            } catch (Exception e) {
                // Any failure, such as unitPackage not being JSON, gives an ERROR carrying only
                // the exception message, so some result is sent in every case.
                Timber.e(e, "onPurchaseResult() " + e);
                result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }

            mCallbackContext.sendPluginResult(result);
        }

        @Override
        public void onMultiPurchaseResult(String packages, int status, String data) {
            PluginResult result;
            // On failure the data string alone is the error payload; on success packages must
            // parse as a JSON array, which becomes the OK payload.
            if (status != PURCHASE_SUCCESS) {
                result = new PluginResult(PluginResult.Status.ERROR, data);
            } else {
                try {
                    JSONArray array = new JSONArray(packages);
                    result = new PluginResult(PluginResult.Status.OK, array);
                } catch (JSONException e) {
                    result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                }
            }

            mCallbackContext.sendPluginResult(result);
        }
    }
}
