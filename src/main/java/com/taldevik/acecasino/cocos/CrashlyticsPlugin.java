/*
 * Forwards script-side diagnostics to Crashlytics. "set" attaches a key/value pair read from a
 * JSON object, "log" records plain text, and "nslog" records text at debug priority under this
 * plugin's tag. Unknown commands are only logged locally, and every call returns null.
 */
package com.taldevik.acecasino.cocos;

import android.util.Log;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashlyticsPlugin extends NativePlugin {
    public static final String TAG = "Crashlytics";

    @Override
    public String executeFunction(String methodName, Object param) throws JSONException {
        if( methodName.equals("set") ) {
            JSONObject paramObj = new JSONObject(param.toString());
            Crashlytics.setString( paramObj.optString("key"), paramObj.optString("value") );
        }
        else if( methodName.equals("log") ) {
            String logString = param.toString();
            Crashlytics.log( logString );
        }
        else if( methodName.equals("nslog") ) {
            String logString = param.toString();
            // This overload passes DEBUG priority and TAG along with the message, unlike the plain
            // log call above.
            Crashlytics.log(Log.DEBUG, TAG, logString);
        }
        else {
            DbgUtils.logf( "CrashlyticsPlugin trying to execute unknown command: %s", methodName);
        }
        return null;
    }
}
