/*
 * Starts CasinoCocosActivity for a result with request code 100. It passes the load data as a JSON
 * string, plus the combo id and server URL, under the extra names that activity reads back in
 * onCreate.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.content.Intent;

import com.taldevik.acecasino.cocos.CasinoCocosActivity;

import org.json.JSONObject;

public class SAKitLoader {
	public static boolean launchSAKit(final Activity activity, final JSONObject loadData, final String comboID,final String serverUrl) {
		// True only means the launch was posted to the UI thread; with a null activity nothing is
		// posted and false is returned.
		boolean retVal = false;
		if (activity != null)
		{
			retVal = true;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Intent intent = new Intent( activity.getApplicationContext(), CasinoCocosActivity.class );
					
					intent.putExtra("loadData", loadData.toString());
					intent.putExtra("comboID", comboID);
					intent.putExtra("serverUrl", serverUrl);
			
					activity.startActivityForResult(intent, 100);
				}
			});
		}
		return retVal;
	}
}
