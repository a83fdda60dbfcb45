/*
 * A Cocos activity started with three string extras, which onCreate copies into static fields so
 * other code can read them through the static getters. It registers a "Loader" plugin and answers
 * two stored-value keys itself. On completion it returns the first JSON object it is given to the
 * caller as a result extra.
 */
package com.taldevik.acecasino.cocos;

import android.content.Intent;
import android.os.Bundle;

import com.telvator.cocos.lib.CocosActivity;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.GCMIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasinoCocosActivity extends CocosActivity {
	/**
	 * These statics are shared by all instances and keep the values from the most recent launch,
	 * even after the activity is gone.
	 */
	static private String sLoadData = null;
	static private String sComboID = null;
	static private String sServerUrl = null;
	
	public static String getLoadData()
	{
		return sLoadData;
	}

	public static String getComboID()
	{
		return sComboID;
	}

	public static String getServerUrl() 
	{
		return sServerUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		// getExtras assumes the starting intent carries extras, as the intent built by SAKitLoader
		// does.
		sLoadData = getIntent().getExtras().getString("loadData");
		sComboID = getIntent().getExtras().getString("comboID");
		sServerUrl = getIntent().getExtras().getString("serverUrl");
	}
	
    @Override
    protected void createPlugins() {
    	super.createPlugins();
    	registerPlugin("Loader", CocosLoaderPlugin.class);
    }
	
	@Override
	public void onComplete(Object in)
	{
		Intent data = null;
		JSONArray args = (JSONArray)in;
		// With a null or empty array, or a first element that is not a JSON object, data stays
		// null, but the result is still RESULT_OK.
		if( args != null && args.length() > 0 )
		{
			String jsonString = null;
			try
			{
		        JSONObject jsonObj = args.getJSONObject(0);
		        jsonString = jsonObj.toString();
		        data = new Intent().putExtra("COCOS_RESULT_JSON", jsonString);
			}
			catch(JSONException e)
			{
				DbgUtils.logf("Failed to parse data object for dispatch action: " + e);
			}
		}
		
        setResult(RESULT_OK, data);
        
		super.onComplete(in);
	}
	
	@Override
	protected String getStoredValue(final String inString)
	{
		String outString = "";
		String ret = null;
		if (inString.equals("appName"))
		{
			outString = "Casino";
		}
		else if (inString.equals("gcmID"))
		{
			outString = GCMIntentService.getDevIDBlocking();
		}
		else
		{
			ret = super.getStoredValue(inString);
		}
		// Keys handled here return their value JSON-quoted; for example, "appName" yields Casino
		// wrapped in double quotes. A null from the base class falls back to a quoted empty
		// string.
		if (ret == null)
			ret = JSONObject.quote(outString);
		return ret;
	}
}
