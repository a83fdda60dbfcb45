/*
 * Puts the Amazon in-app purchasing service behind InAppPurchaseManager. The service answers
 * asynchronously through one registered listener. Each outgoing request therefore stores its
 * callback under the RequestId the service returns, and the listener's response method finds that
 * callback by the same id and removes it. init must run before any request, because it creates the
 * listener that holds both callback maps. Receipts are flattened into JSON objects with sku,
 * token, type, time and package details, and the plugin passes them to script as purchaseData
 * strings.
 */
package com.telvator.cocos.lib.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.InAppPurchasePlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is meant to encapsulate the functionality for making and
 * handling in-app purchases through the Amazon store.
 */
public class AmazonInAppPurchaseManager implements InAppPurchaseManager {
	
	/**
	 * Created in init. Both the request methods here and the service's response callbacks use it,
	 * through the callback maps it holds.
	 */
	private AmazonPurchaseListener mPurchaseListener;
	
	@Override
	public void init(Activity activity) {
		mPurchaseListener = new AmazonPurchaseListener(activity);
		PurchasingService.registerListener(activity, mPurchaseListener);
	}

	@Override
	public void destroy() {
		// Don't need to do anything
	}

	@Override
	public boolean requestPurchase(String productID, String transactionID, PurchaseCallback callback) {
		
		// purchase returns at once. The outcome arrives later in onPurchaseResponse and is matched
		// by this id.
		RequestId rI = PurchasingService.purchase(productID);
		
		DbgUtils.logf("<eeh>PurchasingService.purchase(%s)=>%s", productID, rI.toString());
		
		mPurchaseListener.putCallback(rI, callback);
		
		// Always true, because every outcome, failure included, is reported only through the
		// callback.
		return true;
	}

	@Override
	public boolean consumePurchase(String orderID) {
		DbgUtils.logf("<eeh>consumePurchase(%s)",orderID);
		// notifyFulfillment takes a receipt ID, which loadFromReceipt exposes to script as
		// "token".
		PurchasingService.notifyFulfillment(orderID, FulfillmentResult.FULFILLED);
		return true;
	}

	@Override
	public void checkPurchases(MultiPurchaseCallback callback) {
		// Passing true asks for the full purchase history rather than only the changes since the
		// last call.
		RequestId rI = PurchasingService.getPurchaseUpdates(true);
		mPurchaseListener.putCallback(rI,callback);
		DbgUtils.logf("checkPurchases(): PurchasingService.getPurchaseUpdates=>%s", rI.toString());
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false.
		return false; // we don't do anything with this
	}

	
	/**
	 * Reports a more helpful status than PurchaseResponse.RequestStatus.toString() does.
	 * @param status The request status to get a string for
	 * @return A helpful description of the status
	 */
	private String getStatusString(PurchaseResponse.RequestStatus status) {
		// Any status not listed falls out of the switch and gets "unknown".
		switch (status) {
			case SUCCESSFUL:
				return "success";
			case FAILED:
				return "failed";
			case INVALID_SKU:
				return "invalid sku";
			case ALREADY_PURCHASED:
				return "already purchased";
			case NOT_SUPPORTED:
				return "not supported";
		}
		return "unknown";
	}

	/**
	 * Implementation of an Amazon PurchasingListener
	 */
	private class AmazonPurchaseListener implements PurchasingListener {
		
		/** Map request IDs to PurchaseCallbacks */
		private HashMap<RequestId,PurchaseCallback> mPCallbacks;
		/** Map request IDs to MultiPurchaseCallbacks */
		private HashMap<RequestId,MultiPurchaseCallback> mMPCallbacks;
		/** Hold onto the package name */
		private String mPackageName;
		/** hold onto the package version */
		private String mVersionName;
		
		/**
		 * Reads the package name and version once so every receipt object can carry them. If the
		 * package info cannot be found, the version is recorded as "unknown".
		 */
		public AmazonPurchaseListener(Activity activity) {
			mPackageName = activity.getPackageName();
			try {
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(mPackageName, 0);
				mVersionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				mVersionName = "unknown";
			}
			DbgUtils.logf("AmazonPurchaseListener(): set mPackageName: %s; mVersionName: %s", mPackageName, mVersionName);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse pur) {
			DbgUtils.logf("AmazonInAppPurchase.onPurchaseUpdatesResponse(%s)", pur.toString());

			RequestId rI = pur.getRequestId();
			List<Receipt> receipts = pur.getReceipts();
			JSONArray ret = new JSONArray();
			String userId = pur.getUserData().getUserId();
			for (Iterator<Receipt> iter = receipts.iterator(); iter.hasNext();)
            {
                Receipt receipt = iter.next();
                DbgUtils.logf("still haven't consumed (but will try now): %s", receipt.toString());
                try {
					JSONObject jobj = new JSONObject().put("requestId", rI).put("userId", userId);
					loadFromReceipt(jobj, receipt);
					
					JSONObject ent = new JSONObject();
					ent.put("purchaseData", jobj.toString());
					DbgUtils.logf("put: %s",jobj.toString());
					ent.put("purchaseStatus", InAppPurchasePlugin.PURCHASE_SUCCESS);
					ret.put(ent);
				} catch (JSONException e) {
					DbgUtils.loge(e);
					// One failing receipt discards the whole list, and the callback then receives
					// "[]".
					ret = null;
					break;
				} // Should this break all processing, or just drop on the floor? meh...
				
            }
			String results = (ret == null) ? "[]" : ret.toString();
			
			// Always reports PURCHASE_SUCCESS with no message, whatever the response status was.
			// The callback is then dropped so each id is answered once.
			mMPCallbacks.get(rI).onMultiPurchaseResult(results, InAppPurchasePlugin.PURCHASE_SUCCESS, null);
			mMPCallbacks.remove(rI);
			
			DbgUtils.logf("AmazonInAppPurchase.onPurchaseUpdatesResponse() DONE");
		}

		@Override
		public void onProductDataResponse(ProductDataResponse pdr) {
			DbgUtils.logf("onProductDataResponse(%s)", pdr.toString());
		}

		@Override
		public void onUserDataResponse(UserDataResponse udr) {
			DbgUtils.logf("onUserDataResponse(%s)", udr.toString());
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			PurchaseResponse.RequestStatus status = null;
			PurchaseCallback callback = null;
			
			try {

				DbgUtils.logf("AmazonInAppPurchaseManager.onPurchaseResponse(%s)", purchaseResponse.toString());

				RequestId rId = purchaseResponse.getRequestId();
				// The callback is removed before the response is processed, so the map never keeps
				// it, whatever the outcome.
				callback = mPCallbacks.remove(rId);
				
				status = purchaseResponse.getRequestStatus();
				
				JSONObject ret = new JSONObject().put("requestId", purchaseResponse.getRequestId()).put("userId", purchaseResponse.getUserData().getUserId());
				
				// Only SUCCESSFUL adds the receipt fields. Any other status sends requestId and
				// userId plus a readable status, for example INVALID_SKU becomes "invalid sku".
				if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) { // ooh, we got one
					Receipt receipt = purchaseResponse.getReceipt();
					loadFromReceipt(ret,receipt);
					DbgUtils.logf("onPurchaseResponse(): calling %s.onPurchaseResult(%s)", callback.getClass().getName(), ret.toString());
					callback.onPurchaseResult(ret.toString(), InAppPurchasePlugin.PURCHASE_SUCCESS, null);
				} else {
					DbgUtils.logf("Purchase id %s failed", purchaseResponse.getRequestId());
					callback.onPurchaseResult(ret.toString(), InAppPurchasePlugin.PURCHASE_FAILED, getStatusString(status));
				}
				
			} catch (JSONException e) {
				DbgUtils.loge(e);
				// On a JSON failure the caller still gets FAILED, with an empty object as
				// purchaseData.
				if (callback != null) {
					DbgUtils.logf("calling onPurchaseResult(FAILED)");
					callback.onPurchaseResult("{}", InAppPurchasePlugin.PURCHASE_FAILED, getStatusString(status));
				}
			}
			catch (Exception e) {
				// Any other exception is only logged, and no result reaches the callback.
				DbgUtils.loge(e);
			}
		}
		

		/**
		 * The map is created on first use. The overload is chosen by the argument's declared type,
		 * so a handler implementing both interfaces lands in the map that matches the calling
		 * method.
		 */
		private void putCallback(RequestId rI, PurchaseCallback callback) {
			if (mPCallbacks == null) {
				mPCallbacks = new HashMap<RequestId,PurchaseCallback>();
			}
			mPCallbacks.put(rI,callback);
		}
		private void putCallback(RequestId rI, MultiPurchaseCallback callback) {
			if (mMPCallbacks == null) {
				mMPCallbacks = new HashMap<RequestId,MultiPurchaseCallback>();
			}
			mMPCallbacks.put(rI,callback);
		}
		
		/**
		 * Adds the receipt fields to obj in place. purchaseTime is given in seconds through
		 * integer division, so 1234567 ms becomes 1234. A null product type or date leaves that
		 * key out.
		 */
		private void loadFromReceipt(JSONObject obj, Receipt receipt) throws JSONException {
			obj.put("sku", receipt.getSku());
			obj.put("token", receipt.getReceiptId());
			
			if (receipt.getProductType() != null) {
				obj.put("itemType", receipt.getProductType().toString());
			}
			else {
				DbgUtils.logf("getProductType()=>null");
			}
			if (receipt.getPurchaseDate() != null) {
				obj.put("purchaseTime", receipt.getPurchaseDate().getTime() / 1000);
			}
			else {
				DbgUtils.logf("getPurchaseDate()=>null");
			}
			obj.put("packageName",mPackageName);
			obj.put("packageVersion", mVersionName);
			obj.put("apiLevel", 3);

			DbgUtils.logf("loadFromReceipt(%s) => %s", receipt.toString(), obj.toString());
		}
		
	}

}
