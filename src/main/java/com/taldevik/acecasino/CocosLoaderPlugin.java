/*
 * Supplies startup data to the game script. For "getLoadData", execute builds a nested JSON object
 * from launch, admin and server fields on the Main activity and returns it through the callback.
 * executeFunction is answered synchronously: it either stores a new combo ID on Main or returns
 * the server data as a string.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosLoaderPlugin extends NativePlugin{
    static final String TAG = "Loader";
    CocosLoaderPlugin (Main main)
    {
        super(main);
    }

    @Override public void execute(String action, Object args, CallbackContext callbackContext) throws JSONException {

        // Reply shape: {comboID, serverUrl, loadData}, where loadData holds the launch action and
        // data, the version, flags and options.
        if (action.equals("getLoadData") == true )
        {
            JSONObject loadData = new JSONObject();
            loadData.put( "shortGameType", "slots" );
            loadData.put( "appVersion", "17.0.4" );
            loadData.put( "action", ((Main) activity).mLaunchAction );
            loadData.put( "data", ((Main) activity).mLaunchData);
            // optBoolean yields false when the admin flag is absent.
            loadData.put( "showDebugVersionInfo", ((Main) activity).mAdminParams.optBoolean("debugInfo"));
            loadData.put( "use1xAssets", ((Main) activity).mAdminParams.optBoolean("use1xAssets"));

            JSONObject options;

            try {

                // A missing "options" key makes get throw, and a non-object value fails the cast;
                // both fall back to an empty object.
                options = (JSONObject) ((Main) activity).mAdminParams.get("options");

            } catch (Exception unexpectedException) {

                options = new JSONObject();
            }

            loadData.put( "options", options );

            JSONObject data = new JSONObject();
            data.put( "comboID", ((Main) activity).mComboID );
            data.put( "serverUrl", ((Main) activity).mServerURL );
            data.put( "loadData", loadData );

            callbackContext.success(data);
        }
        else
        {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        }
    }

    @Override
    public String executeFunction(String functionName, Object args)
    {
        if( functionName.equals("updateComboID") )
        {
            ((Main)activity).mComboID = (String)args;
        }
        else if( functionName.equals("getServerData") )
        {
            JSONObject serverData = Main.getServerData();
            // The JSON object is serialised through the instrumentation helper.
            return serverData instanceof JSONObject ? JSONObjectInstrumentation.toString(serverData) : serverData.toString();
        }
        // updateComboID and unknown function names return null.
        return null;
    }
}
