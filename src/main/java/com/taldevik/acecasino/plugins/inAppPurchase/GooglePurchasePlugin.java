/*
 * Bridges JavaScript calls from the Cordova web view to in-app billing. `execute` dispatches the
 * `setup`, `makePurchase` and `confirmTransactions` actions, and first lazily creates the
 * `BillingService` and registers an observer. When a purchase finishes, `PurchaseCallbackImpl`
 * issues a random start ID, records it in `mStartIDs` and calls into JavaScript. JavaScript later
 * sends `confirmTransactions` with that ID and the order IDs, and the purchases are consumed on a
 * pool thread. `PhoneGapPurchaseObserver` handles `BillingService` events: it saves purchased
 * notification IDs, forwards state changes and reports failed requests back to JavaScript.
 */
package com.taldevik.acecasino.plugins.inAppPurchase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.telvator.cocos.lib.purchasing.GoogleInAppPurchaseManager;
import com.telvator.cocos.lib.purchasing.InAppPurchaseManager;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import junit.framework.Assert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchasePlugin
    extends CordovaPlugin
{
    /**
     * Used only as the log tag in `logProductActivity`.
     */
    private static final String TAG = "InAppPurchaseManager";

    /**
     * Created in `setup()` and bound to the activity; the `setup` action asks it whether billing
     * is supported.
     */
    BillingService mBillingService;
    PurchaseObserver mPhoneGapPurchaseObserver;
    /**
     * Created only by the `setup` action; `makePurchase`, `confirmTransactions` and
     * `onActivityResult` all dereference it, so JavaScript must call `setup` before them. Each
     * `setup` call replaces it.
     */
    GoogleInAppPurchaseManager mPurchaseManager;
    /**
     * Guards `setup()` so the service is created and the observer registered once per plugin
     * instance, whatever action arrives first.
     */
    boolean mIsSetup = false;
    /**
     * Start IDs handed to JavaScript by `onPurchaseResult` and not yet confirmed;
     * `confirmTransactions` removes each one.
     */
    Set<Integer> mStartIDs = new HashSet<Integer>();

    /**
     * Runs lazily from `execute` before the first action of any kind. `ResponseHandler` then
     * routes billing service responses to the observer.
     */
    protected void setup()
    {
        mBillingService = new BillingService();
        mBillingService.setContext(this.cordova.getActivity());

        mPhoneGapPurchaseObserver = new PhoneGapPurchaseObserver();
        ResponseHandler.register(mPhoneGapPurchaseObserver);

        mIsSetup = true;
    }

    // "callbackContext" is used for forwarding results back to the JavaScript caller
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
        throws JSONException
    {
        DbgUtils.logf("GooglePurchasePlugin.execute(action=%s; args=%s)", action, args.toString());
        boolean ok = true;
        // Stays null when nothing is sent back synchronously: after a failed `makePurchase` (the
        // error is sent directly), for `checkPending`, for unknown actions, or when the package
        // lookup fails.
        PluginResult result = null;
        if (!mIsSetup)
            setup();

        if(action.equals("setup"))
        {
            Activity activity = this.cordova.getActivity();
            mPurchaseManager = new GoogleInAppPurchaseManager();
            mPurchaseManager.init(activity);

            try {
                Bundle metaDataBundle = activity.getPackageManager().getApplicationInfo(
                        activity.getPackageName(),
                        PackageManager.GET_META_DATA
                    ).metaData;

			    // `MARKET_SOURCE` in the manifest meta-data selects the store; for one specific
			    // value, billing is reported as unsupported without asking the billing service.
			    String amazonMarketSource = metaDataBundle.getString("MARKET_SOURCE");
                boolean isGoogleBillingSupported;
                
                if (amazonMarketSource != null && amazonMarketSource.equals("amazon"))
                    isGoogleBillingSupported = false;
                else isGoogleBillingSupported = mBillingService.checkBillingSupported();
                
                JSONObject data = new JSONObject();
                data.put("inAppPurchaseSupported", isGoogleBillingSupported);
                result = new PluginResult(PluginResult.Status.OK, data);
            }
            catch (PackageManager.NameNotFoundException e1) {
                DbgUtils.loge(e1);
            }
        }
        else if (action.equals("makePurchase"))
        {
            String productId = args.getString(0);
            args.optString(1);
			Main main = (Main) this.cordova.getActivity();
			// Registering as the activity result callback routes the purchase dialog's result into
			// `onActivityResult`, which hands it to the manager.
			main.setActivityResultCallback(this);
			// `NO_RESULT` leaves the call open; the real outcome reaches JavaScript later as a
			// `purchaseStateChanged` call from `PurchaseCallbackImpl`, not through this callback
			// context.
			if (mPurchaseManager.requestPurchase(productId, null, new PurchaseCallbackImpl()))
				result = new PluginResult(PluginResult.Status.NO_RESULT);
			else
				callbackContext.error("There was a problem connecting to the Android Market.");
        }
        else if (action.equals("checkPending"))
        {
        }
        else if (action.equals("confirmTransactions"))
        {
            // `args[0]` must be a start ID issued by `onPurchaseResult` and not yet confirmed;
            // otherwise the assertion fails, so each ID can be confirmed only once.
            int startID = args.getInt(0);
            Assert.assertTrue(mStartIDs.contains(Integer.valueOf(startID)));
            mStartIDs.remove(Integer.valueOf(startID));
            // `args[1]` holds the order IDs; they are copied into a final array so the background
            // task can read them after `execute` returns.
            JSONArray ids = args.getJSONArray(1);
            final String[] confirmIDs = new String[ids.length()];
            for (int ii = 0; ii < ids.length(); ii++)
                confirmIDs[ii] = ids.getString(ii);
            // OK is sent right away, before the consumption below runs, so JavaScript learns
            // nothing about whether consuming succeeded.
            result = new PluginResult(PluginResult.Status.OK);
            // Consuming and removing the saved notification IDs run on Cordova's thread pool
            // rather than the thread calling `execute`.
            this.cordova.getThreadPool().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        for (String orderID : confirmIDs)
                            mPurchaseManager.consumePurchase(orderID);
                        Storage.removeSavedNotifyIDs(cordova.getActivity(), confirmIDs);
                    }
                }
            );
        }
        else
            ok = false;
        
        if(result != null) callbackContext.sendPluginResult(result);

        // Returning false tells Cordova that the action is not handled.
        return ok;
    }

    /**
     * Receives purchase results from `mPurchaseManager` and turns each one into a
     * `purchaseStateChanged` JavaScript call.
     */
    private class PurchaseCallbackImpl
        implements InAppPurchaseManager.PurchaseCallback
    {
        @Override
        public void onPurchaseResult(String purchaseJson, int status, String resultData) {
            DbgUtils.logf("%s.onPurchaseResult(%s)", getClass().getName(), purchaseJson);
            // A fresh random ID is recorded so that the later `confirmTransactions` call can be
            // checked against it.
            int startId = new Random().nextInt();
            mStartIDs.add(Integer.valueOf(startId));
            String signedData;
            // `signedData` is built as a JavaScript expression: `null` when absent, an object
            // literal when the JSON parses, and otherwise a quoted string. For example, `{"a":1}`
            // stays `{"a":1}`, while `abc` becomes `"abc"`.
            if (purchaseJson == null)
                signedData = "null";
            else {
                try {
                    signedData = new JSONObject(purchaseJson).toString();
                } catch (JSONException e) {
                    signedData = JSONObject.quote(purchaseJson);
                }
            }
            String signature = JSONObject.quote(resultData);
            // For example, start ID 42 with purchase `{"a":1}` and result data `ok` gives
            // `purchaseStateChanged(42,{"a":1},"ok")`.
            String cmd = String.format("window.plugins.inAppPurchaseManager.purchaseStateChanged(%d,%s,%s)", startId, signedData, signature);
            webView.sendJavascript(cmd);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// pass the result to the purchase manager so it knows what happened with the purchase dialog
		mPurchaseManager.handleActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Receives billing service callbacks through the `ResponseHandler` registration made in
     * `setup()`.
     */
    private class PhoneGapPurchaseObserver extends PurchaseObserver {
        public PhoneGapPurchaseObserver() {
            super(cordova.getActivity());
        }

        @Override
        public void onBillingSupported(boolean supported) {
        }

        /**
         * `signedData` must be JSON with an `orders` array; each order whose `purchaseState` is 0
         * contributes its `notificationId`. A parse error is only logged, and JavaScript is still
         * notified below.
         */
        @Override
        public void onPurchaseStateChange(final int startId, final String signedData, final String signature) {
            final Activity activity = cordova.getActivity();
            try {
                JSONObject json = new JSONObject(signedData);
                JSONArray orders = json.getJSONArray("orders");
                final HashSet<String> notifyIDs = new HashSet<String>();
                for (int ii = 0; ii < orders.length(); ii++) {
                    JSONObject order = orders.getJSONObject(ii);
                    if (order.getInt("purchaseState") == 0) { // purchased?
                        String notificationId = order.getString("notificationId");
                        notifyIDs.add(notificationId);
                    }
                }

                // the notification ID's will get removed from storage when the client
                // calls confirmTransactions()
                Storage.saveNotifyIDs(activity, notifyIDs);
            }
            catch (Exception ex) {
                DbgUtils.loge(ex);
            }
            // Here `signedData` is always passed as a quoted string, not as an object literal as
            // in `PurchaseCallbackImpl`.
            webView.sendJavascript("window.plugins.inAppPurchaseManager.purchaseStateChanged("+startId+","+JSONObject.quote(signedData)+","+JSONObject.quote(signature)+")");
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
        {
            // `RESULT_OK` only logs. Cancel and every other code log and also tell JavaScript
            // `failed`; all three paths then send debug info.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
                logProductActivity(request.mProductId, "sending purchase request");
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
                // The user canceled before communicating with the Android Market
                logProductActivity(request.mProductId, "dismissed purchase dialog");
                notifySAKit("failed", null);
            }
            else
            {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                notifySAKit("failed", null);
            }
            sendDebugInfo("Got purchase response for " + request.mProductId + ": " + responseCode);
        }

        private void logProductActivity(String productId, String string) {
            Log.d(TAG, "ProductActivity: " + productId + "||" + string);
        }

        /**
         * Posts the Base64 text of `info` (bytes in the default charset) as the form field `data`
         * from Cordova's thread pool; any failure is printed and otherwise ignored.
         */
        private void sendDebugInfo(final String info) {
            final Runnable r = new Runnable() {
                public void run() {
                    String url = "https://collector.example/android_market/collectDebugInfo";
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(url);
                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                        nameValuePairs.add(new BasicNameValuePair("data", Base64.encodeToString(info.getBytes(), Base64.DEFAULT)));
                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        client.execute(post);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            cordova.getThreadPool().execute(r);
        }

        /**
         * `jsonString` is pasted in raw, so it must be a valid JavaScript expression, and null
         * becomes the literal `null`; `state` is wrapped in double quotes without escaping.
         */
        private void notifySAKit(String state, String jsonString) {
            String s = jsonString == null ? "null" : jsonString;
            webView.sendJavascript("window.plugins.inAppPurchaseManager.notifySAKit(\"" + state + "\"," + s + ");");
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }
        }
    }
}
