/*
 * Bridges the Cordova JavaScript layer to in-app billing. execute dispatches on the action name,
 * and on the first call of any kind it creates a BillingService and a PhoneGapPurchaseObserver
 * registered with ResponseHandler. When a purchase state changes, the observer saves the
 * notification ids of orders with purchaseState 0 through Storage and forwards the signed data and
 * signature to JavaScript. Saved ids stay in Storage until JavaScript calls confirmTransactions,
 * which confirms them with the billing service and removes them. Until then, the setup and
 * checkPending actions request purchase information for them again through trySendPending.
 */
package com.taldevik.acecasino.plugins.inAppPurchase;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.ErrReporter;
import com.taldevik.acecasino.Storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseManager extends CordovaPlugin {
    private static final String TAG = "InAppPurchaseManager";
	
    BillingService mBillingService;
    PurchaseObserver mPhoneGapPurchaseObserver;

    /**
     * Set by setup(). execute checks it so that the service and observer are built once per plugin
     * instance, on the first action rather than at construction.
     */
    boolean mIsSetup = false;
	
	protected void setup()
	{
        mBillingService = new BillingService();
        mBillingService.setContext(this.cordova.getActivity());
		
        mPhoneGapPurchaseObserver = new PhoneGapPurchaseObserver();
        ResponseHandler.register(mPhoneGapPurchaseObserver);
        
        mIsSetup = true;
	}
	
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	throws JSONException
	{
		// Stays true for every recognised action. An unknown action returns false, which Cordova
		// reports to JavaScript as an invalid action.
		boolean actionfound = true;
		// Stays null when the action replies through callbackContext.error, sends nothing
		// (checkPending) or the setup lookup throws. Only a non-null result is sent at the end.
		PluginResult result = null;
		
		if (!mIsSetup)
		{
			setup();
		}
		
		if (action.equals("setup"))
		{
	        try
	        {
	            // Reads the MARKET_SOURCE string from the application's manifest meta-data. A
	            // missing key gives null, which the check below handles.
	            String market_source = this.cordova.getActivity().getPackageManager().getApplicationInfo(this.cordova.getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("MARKET_SOURCE");
	            
	            boolean inAppPurchaseSupported;
	            
	            // One specific store value turns in-app purchase off without asking the billing
	            // service. A null or any other value falls through to checkBillingSupported.
	            if ((market_source != null) && market_source.equals("amazon"))
	            {
	                inAppPurchaseSupported = false;
	            }
	            else
	            {
	                inAppPurchaseSupported = mBillingService.checkBillingSupported();
	            }
	            
	            JSONObject	data = new JSONObject();
		        data.put("inAppPurchaseSupported", inAppPurchaseSupported);
		        result = new PluginResult(PluginResult.Status.OK, data);
		        
		        // Requests purchase information again for ids saved earlier but never confirmed,
		        // so a purchase interrupted before confirmation is picked up once JavaScript calls
		        // setup.
		        trySendPending();
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
               DbgUtils.loge(e);
	        }
        }
		else if (action.equals("makePurchase"))
		{
	    	String productId = args.getString(0);
	    	String developerPayload = args.optString(1); // empty if no payload.
	    	if (!mBillingService.requestPurchase(productId, developerPayload))
	    	{
                callbackContext.error("There was a problem connecting to the Android Market.");
	    	}
	    	else
	    	{
	    		// NO_RESULT leaves the JavaScript call waiting. The purchase outcome is delivered
	    		// separately through purchaseStateChanged from the observer.
	    		result = new PluginResult(PluginResult.Status.NO_RESULT);
	    	}
		}

		else if (action.equals("checkPending"))
		{
			trySendPending();
		}
		else if (action.equals("confirmTransactions"))
		{
            // args[0] is passed on as the startId for confirmNotifications, and args[1] is a JSON
            // array of notification id strings.
            int     startId = args.getInt(0);
            JSONArray   confirmedIDs_a = args.getJSONArray(1);
            String[]    confirmedIDs = new String[confirmedIDs_a.length()];
            
            for (int iiii = 0; iiii < confirmedIDs_a.length(); iiii++)
            {
                confirmedIDs[iiii] = confirmedIDs_a.getString(iiii);
            }
            
			mBillingService.confirmNotifications(startId, confirmedIDs);
			
            // Removing the ids from Storage stops trySendPending from requesting them again. Saved
            // ids not listed here stay pending.
            Storage.removeSavedNotifyIDs(this.cordova.getActivity(), confirmedIDs);
			
            result = new PluginResult(PluginResult.Status.OK);
		}
		else
		{
			actionfound = false;
		}
		
		if (result != null)
		    callbackContext.sendPluginResult(result);
		
		return	actionfound;
    }
    
    // Re-requests purchase information for any notification ids still saved as unconfirmed
    private void    trySendPending()
    {
        // When nothing is saved the method does nothing, so no purchase information request is
        // made.
        String[] savedNotifyIDs = Storage.getSavedNotifyIDsArray(this.cordova.getActivity());
    
        if (savedNotifyIDs.length > 0)
        {
            String  listNotifyIDs = TextUtils.join(", ", savedNotifyIDs);
            
            // Example: saved ids a and b give the breadcrumb "Checking purchase for 2 noteid[s] a,
            // b".
            String  bread = String.format("Checking purchase for %d noteid[s] %s",
                                          savedNotifyIDs.length, listNotifyIDs);
    
            ErrReporter.leaveBreadcrumb(bread);

            mBillingService.getPurchaseInformation(savedNotifyIDs);
        }
    }
	
	/**
	 * This is the callback class. It must extend PurchaseObserver.
	 */
    private class PhoneGapPurchaseObserver extends PurchaseObserver {
        public PhoneGapPurchaseObserver() {
            super(cordova.getActivity());
        }
        
        @Override
        public void onBillingSupported(boolean supported) {
        }
        
        @Override
        public void onPurchaseStateChange(final int startId, final String signedData, String signature) {
        // Save the notification ids of purchased orders so they can be checked again until confirmed
            try
            {
                Activity    activity = cordova.getActivity();
                // signedData is expected to be a JSON object with an orders array, where each
                // order carries purchaseState and notificationId. A parse failure skips the saving
                // step but still forwards the data below.
                final JSONObject    respData = new JSONObject(signedData);
                JSONArray   orders = respData.getJSONArray("orders");
                // A set collapses a notification id that repeats within one response.
                HashSet<String> notifyIDs = new HashSet<String>();

                // it is possible to have more than 1 purchase in a response object
                for (int ii = 0; ii < orders.length(); ii++)
                {
                    JSONObject  order = orders.getJSONObject(ii);
                    
                    // Only orders with purchaseState 0 are saved for confirmation. Orders in other
                    // states still reach JavaScript but are not tracked.
                    if (order.getInt("purchaseState") == 0)
                    {
                        String  notificationId = order.getString("notificationId");
                    
                        notifyIDs.add(notificationId);
                    
                        String  bread = String.format("Saving purchase noteid %s", notificationId);
                    
                        ErrReporter.leaveBreadcrumb(bread);
                    }
                }
                
                // Saved before JavaScript is notified, so the ids persist even if the page never
                // confirms them.
                Storage.saveNotifyIDs(activity, notifyIDs);
            }
            catch (Exception e)
            {
            }

		// pass the data as escaped JavaScript string literals
		String javaScript = "window.plugins.inAppPurchaseManager.purchaseStateChanged("+startId+","+JSONObject.quote(signedData)+","+JSONObject.quote(signature)+")";
		// Evaluates the built call in the web view. startId goes in as a bare number, and
		// JSONObject.quote turns a null signature into an empty string literal.
		webView.sendJavascript(javaScript);
        }
        
        @Override
        public void onRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
        {
            // Each response code maps to one debug log line. Any code other than OK or
            // user-cancelled is logged together with its name.
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                logProductActivity(request.mProductId, "sending purchase request");
            }
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
      } else {
          logProductActivity(request.mProductId, "request purchase returned " + responseCode);
      }
      
            // Every response, whatever its code, is also posted as a debug report.
            sendDebugInfo("Got purchase response for " + request.mProductId + ": " + responseCode);
        }

    private void logProductActivity(String productId, String message) {
      // Writes only to the debug log under TAG. Nothing is sent to JavaScript.
      Log.d(TAG, "ProductActivitt:" + productId + "||" + message);
    }

        private void sendDebugInfo(final String message)
        {
          // Runs the network post on Cordova's thread pool so the billing callback thread is not
          // blocked. Failures are only printed.
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              String animal_name = "casino.example";
              String webapp_name = "cardace";
              String endpoint = "android_market/collectDebugInfo";
              String uri = "https://" + animal_name;
              uri += "/" + webapp_name;
              uri += "/" + endpoint;

              HttpClient client = new DefaultHttpClient();
              HttpPost post = new HttpPost(uri);
              try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
                // The message bytes use the platform default charset and are Base64-encoded into
                // the single form field data.
                pairs.add(new BasicNameValuePair("data", Base64.encodeToString(message.getBytes(), Base64.DEFAULT)));
                post.setEntity(new UrlEncodedFormEntity(pairs));
                client.execute(post);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }});
        }

    @Override
    public void onRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode)
    {
      if (responseCode == Consts.ResponseCode.RESULT_OK)
      {
      }
    }
  }
}
