/*
 * Connects script-side calls to the Leanplum SDK for remote variables, event tracking and user
 * attributes. onCreate configures the SDK, and the first onLogin starts a session with the
 * player's characterID; later logins only switch the user id. The createVariables command defines
 * typed Var objects kept in mLPVars, and readVariables turns them into a JSON snapshot stored in
 * mResults. The "start" action answers once the session start has responded, "forceContentUpdate"
 * answers after a refresh, and getConfig returns the last snapshot without reading again.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.telvator.cobra.PluginUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.Var;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LeanplumPlugin extends NativePlugin {
	public static final String TAG = "Leanplum";
	/**
	 * Holds at most one pending "start" reply; a later "start" before the session responds
	 * replaces it, so only the last caller is answered.
	 */
	private Runnable mStartCallback;
	private JSONObject mVariables;
	/**
	 * Name to Var map built by createVariables; stays null until that command runs, and
	 * readVariables then reports only "success".
	 */
	private HashMap<String, Object> mLPVars;
	private Boolean mStarted = false;
	private Boolean mSuccess = false;
	private Boolean mStartComplete = false;
	/**
	 * Starts as an empty object, so getConfig before any read returns "{}".
	 */
	private JSONObject mResults = new JSONObject();

	private Main mMain;

	LeanplumPlugin(Main activity) {
		super(activity);
		mMain = activity;
	}

	/**
	 * Rebuilds the snapshot from scratch on every call, so a variable dropped by a later
	 * createVariables disappears from it. A JSONException on one key is recorded and the loop
	 * moves on to the next key. For example, coins=50.0 and vip=true give
	 * {"success":true,"coins":50.0,"vip":true}.
	 */
	private JSONObject readVariables() {
		mResults = new JSONObject();
		try {
			mResults.put("success", mSuccess);
		} catch (JSONException e) {
			PluginUtil.recordException(e);
		}
		if (mLPVars != null) {
			for (HashMap.Entry<String, Object> entry : mLPVars.entrySet()) {
				String key = entry.getKey();
				try {
					// A null entry falls through to the final branch, which logs the key and
					// leaves it out of the result.
					if (((Var) entry.getValue()) != null) {
						mResults.put(key, ((Var) entry.getValue()).value());
					} else if (((Var) entry.getValue()) != null) {
						mResults.put(key, ((Var) entry.getValue()).value());
					} else if (((Var) entry.getValue()) != null) {
						mResults.put(key, ((Var) entry.getValue()).value());
					} else {
						// In the error case don't write anything.
						Timber.d("Invalid type for " + key);
					}
				} catch (JSONException e) {
					PluginUtil.recordException(e);
				}
			}
		}
		return mResults;
	}

	/**
	 * The app id and key must be set before Leanplum.start, which onLogin calls later.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Leanplum.setApplicationContext(mMain.getApplicationContext());
		Parser.parseVariables(mMain);
		LeanplumActivityHelper.enableLifecycleCallbacks(mMain.getApplication());
		Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");
	}

	/**
	 * optString yields "" when characterID is absent. mStarted is set before start is called, so a
	 * second login during a pending start only changes the user id.
	 */
	@Override
	public void onLogin(JSONObject player) {
		if (mStarted == true) {
			Leanplum.setUserId(player.optString("characterID"));
		} else {
			mStarted = true;
			Leanplum.start(mMain, player.optString("characterID"), new StartCallback() {
				@Override
				public void onResponse(boolean success) {
					// The result is recorded before the pending reply runs, so that reply's
					// snapshot carries the real "success" value.
					mSuccess = success;
					mStartComplete = true;
					if (mStartCallback != null) {
						mStartCallback.run();
						mStartCallback =null;
					}
				}
			});
		}
	}

	@Override
	public void execute(String action, Object _args, final CallbackContext callbackContext) throws JSONException {
		final JSONObject args = new JSONObject(_args.toString());

		switch (action) {
			case "start":
				// If the session already responded, the reply is sent at once; otherwise the
				// runnable is sent by the StartCallback in onLogin.
				if (mStartComplete) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, readVariables()));
				} else {
					mStartCallback = new Runnable() {
						public void run() {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, readVariables()));
						}
					};
				}
				break;
			case "forceContentUpdate":
				// A new callback is made for each request, so each caller receives its own
				// snapshot after the refresh.
				VariablesChangedCallback updateContent = new VariablesChangedCallback() {
					@Override
					public void variablesChanged() {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, readVariables()));
					}
				};
				Leanplum.forceContentUpdate(updateContent);
				break;
			default:
				// Any other action is answered with an invalid-command error that echoes the
				// action name.
				callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
				break;
		}
	}

	/**
	 * Synchronous commands; each returns null except getConfig.
	 */
	public String executeFunction(String command, Object _args) throws JSONException {
		final JSONObject args = new JSONObject(_args.toString());
		if (command.equals("createVariables")) {
			// Each call discards earlier definitions. The args map names to type words, e.g.
			// {"coins":"double","vip":"boolean"} defines coins with default 0.0 and vip with
			// default false.
			mLPVars = new HashMap<String, Object>();
			mVariables = args;
			Iterator<?> keys = mVariables.keys();
			while( keys.hasNext() ) {
				String key = (String)keys.next();
				String value = mVariables.getString(key);
				if (value.equals("double")) {
					Var<Double> doubleVar = Var.define(key, 0.0, "Double");
					mLPVars.put(key, doubleVar);
				} else if (value.equals("boolean")) {
					Var<Boolean> boolVar = Var.define(key, false, "Boolean");
					mLPVars.put(key, boolVar);
				} else if (value.equals("string")) {
					Var<String> stringVar = Var.define(key, "", "String");
					mLPVars.put(key, stringVar);
				} else {
					Timber.d("createVaribles invalid type " + value);
				}
			}
		} else if (command.equals("logEvent")) {
			String str = args.getString("name");;
			// The whole args object, including "name", becomes the event parameters; Gson turns
			// JSON numbers into Double, so {"name":"spin","bet":5} tracks "spin" with name="spin"
			// and bet=5.0.
			HashMap<String,Object> hash = new Gson().fromJson(_args.toString(),new TypeToken<HashMap<String, Object>>(){}.getType());
			Leanplum.track(str, hash);
		} else if (command.equals("setUserAttribute")) {
			// Both keys are required, or nothing is sent; the property is always stored as a
			// string.
			if (args.has("name") && args.has("property")) {
				Map<String, Object> attributes = new HashMap<>();
				attributes.put(args.getString("name"), args.getString("property"));
				Leanplum.setUserAttributes(attributes);
			}
		} else if (command.equals("getConfig")) {
			// Returns the last snapshot built by a "start" or "forceContentUpdate" reply without
			// querying the SDK.
			return mResults.toString();
		} else {
			Timber.d("LeanplumPlugin.executeFunction() unknown command: "+ command);
		}
		return null;
	}


}
