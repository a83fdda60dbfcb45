/*
 * Wraps the Facebook SDK for the game. onLogin configures and starts the SDK, creates the shared
 * CallbackManager and fetches a deferred app link. execute runs the asynchronous login and game
 * request dialogs, and executeFunction answers synchronous queries. Dialogs register their
 * callbacks on the CallbackManager, and onActivityResult forwards the returned Intent through it,
 * so those callbacks fire and reply on the stored CallbackContext. onLogin therefore has to run
 * before login or showGameInviteRequest, because until then the manager is null.
 */
package com.taldevik.acecasino;

import android.content.Intent;
import android.provider.Settings;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends NativePlugin {

    public static final String TAG = "Facebook";

    /**
     * Null until onLogin runs; onActivityResult checks it, so results that arrive before then are
     * dropped.
     */
    private CallbackManager mCallbackManager = null;

    FacebookPlugin(Main activity) {
        super(activity);
    }

    @Override
    public void onLogin(JSONObject data) {
        // Picks the app ID from Main's admin parameters, using the dev ID when devSite is true; it
        // is set before sdkInitialize so the SDK starts with the chosen ID.
        FacebookSdk.setApplicationId(((Main)activity).mAdminParams.optBoolean("devSite") ? "YOUR_DEV_FACEBOOK_APP_ID" : "YOUR_FACEBOOK_APP_ID");
        // When gdprWithdrawn is true the SDK limits event and data usage; a missing flag reads as
        // false.
        FacebookSdk.setLimitEventAndDataUsage(activity, data.optBoolean("gdprWithdrawn"));
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(CasinoApplication.getApplication());
        // A new manager is made on every onLogin, and onActivityResult forwards only to the newest
        // one, so callbacks registered on an earlier manager no longer get results.
        mCallbackManager = CallbackManager.Factory.create();
        AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // Null means no deferred link was found; only a found link's target URI is passed
                // to Main as the FBDeferredDeepLink action.
                if (appLinkData != null) {
                    ((Main) activity).performAction("FBDeferredDeepLink", appLinkData.getTargetUri());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void execute(String command, Object data, final CallbackContext callbackContext) throws JSONException {
        switch (command) {
            case "login": {
                // The payload is a JSON array of read-permission names, e.g.
                // ["public_profile","email"], turned into a list for logInWithReadPermissions.
                JSONArray params = new JSONArray(data.toString());

                // Registered before the login starts so the result routed through onActivityResult
                // reaches this CallbackContext; success and cancel both reply OK and differ only
                // in resultCode, while errors reply ERROR with the exception text.
                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        JSONObject result = createBasicResultObject("resultCode", "success");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }

                    @Override
                    public void onCancel() {
                        JSONObject result = createBasicResultObject("resultCode", "cancelled");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        JSONObject result = createBasicResultObject("error", exception.toString());
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
                    }
                });

                LoginManager.getInstance().logInWithReadPermissions(activity, jsonArrayToList(params));
                break;
            }
            case "showGameInviteRequest": {
                JSONArray params = new JSONArray(data.toString());
                // Only the first array element is read; it carries message, title, recipients and
                // recipientSuggestions.
                final JSONObject json = params.getJSONObject(0);
                GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
                gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result gameRequestResult) {
                        JSONObject result = createBasicResultObject("resultCode", "success");
                        try {
                            JSONObject results = new JSONObject();
                            // requestID and requestRecipients are nested under results beside
                            // resultCode, e.g.
                            // {"resultCode":"success","results":{"requestID":...}}; a JSON failure
                            // here is only printed and the reply still goes out with just
                            // resultCode.
                            results.put("requestID", gameRequestResult.getRequestId())
                                    .put("requestRecipients", gameRequestResult.getRequestRecipients());
                            result.put("results", results);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }
                    @Override
                    public void onCancel() {
                        JSONObject result = createBasicResultObject("resultCode", "cancelled");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }
                    @Override
                    public void onError(FacebookException error) {
                        JSONObject result = createBasicResultObject("error", error.toString());
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
                    }
                });

                // Missing recipients or recipientSuggestions arrays become null lists through
                // jsonArrayToList, not empty ones.
                GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                        .setMessage(json.optString("message"))
                        .setTitle(json.optString("title"))
                        .setRecipients(jsonArrayToList(json.optJSONArray("recipients")))
                        .setSuggestions(jsonArrayToList(json.optJSONArray("recipientSuggestions")))
                        .build();

                // When the dialog cannot be shown, the error is sent at once and the break skips
                // show, so the registered callback never fires for this request.
                if (!gameRequestDialog.canShow(gameRequestContent)) {
                    JSONObject result = createBasicResultObject("error", "cannot show app dialog");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
                    break;
                }

                gameRequestDialog.show(gameRequestContent);

                break;

            }
            default:
                // Unknown commands reply ERROR_INVALID_COMMAND with the command name.
                callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, command);
        }
    }

    @Override
    public String executeFunction(String command, Object data) throws JSONException {
        if (command.equals("getLinks")) {
            JSONObject links = new JSONObject();
            // ANDROID_ID is read from secure settings on each call and returned as {"androidID":
            // ...}.
            links.put("androidID", Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            return !(links instanceof JSONObject) ? links.toString() : JSONObjectInstrumentation.toString((JSONObject) links);
        } else if (command.equals("getCurrentAccessToken")) {
            // With no current token the caller gets null rather than an empty object.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                JSONObject result = new JSONObject();
                JSONArray permissions = new JSONArray(accessToken.getPermissions());
                JSONArray declinedPersmission = new JSONArray(accessToken.getDeclinedPermissions());
                // getTime gives epoch milliseconds and the factor of 1000 turns them into
                // microseconds sent as strings, e.g. 1500 ms becomes "1500000".
                result.put("userID", accessToken.getUserId())
                        .put("tokenString", accessToken.getToken())
                        .put("refreshDate", Long.toString(accessToken.getLastRefresh().getTime() * 1000))
                        .put("expirationDate", Long.toString(accessToken.getExpires().getTime() * 1000))
                        .put("permissions", permissions)
                        .put("declinedPermissions", declinedPersmission)
                        .put("appID", accessToken.getApplicationId());

                return !(result instanceof JSONObject) ? result.toString() : JSONObjectInstrumentation.toString((JSONObject) result);
            } else {
                return null;
            }
        } else if (command.equals("logout")) {
            // logout falls through to the final null like any command this method does not match.
            LoginManager.getInstance().logOut();
        }
        return null;
    }

    /**
     * Builds a one-key object such as {"resultCode":"success"}; if put fails the error is printed
     * and the empty object is still returned, so callers always get a non-null result.
     */
    private static JSONObject createBasicResultObject(String key, String value) {
        JSONObject result = new JSONObject();
        try {
            result.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static List<String> jsonArrayToList(JSONArray jsonArray) {
        // A null array maps to null, not an empty list; a failing getString stops the loop and the
        // strings collected up to that index are returned.
        if (jsonArray == null) return null;

        ArrayList<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
