/*
 * Handles general app-control commands from script. executeFunction only moves focus to the
 * cocos2d-x GL view. execute drives app exit, tracking opt-out, the loading and no-internet
 * screens, back navigation and queued native actions, then calls success unless a step threw.
 * Native actions go through dispatchNative, which recurses for multipleAction. handleSubmit also
 * calls it from a background thread that fetches a URL and turns each returned alert into a native
 * action or a message. UI work is posted with runOnUiThread and cocos restarts with runOnGLThread,
 * while Main holds the screens and launch state these steps set.
 */
package com.taldevik.acecasino;

import com.appsflyer.AppsFlyerLib;
import com.telvator.bfglib.bfgGdpr.bfgGameManagedPolicy;
import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.facebook.FacebookSdk;
import com.ironsource.mediationsdk.IronSource;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GeneralUtilsPlugin extends NativePlugin {

    static final String TAG = "General";

    GeneralUtilsPlugin(Main activity) {
        super(activity);
    }

    @Override
    public String executeFunction(String command, Object data) throws JSONException {
        switch (command) {
            case "requestFocus":
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Focus changes touch the view hierarchy, so the call is posted to the UI
                        // thread instead of running on the caller's thread.
                        Cocos2dxGLSurfaceView.getInstance().requestFocus();
                    }
                });
                break;
            default:
                Timber.w("Invalid command: " + command);
        }
        return null;
    }

    @Override
    public void execute(String command, Object data, CallbackContext callbackContext) throws JSONException {
        switch (command) {
            case "exitApplication":
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finishAffinity closes this activity and every activity below it in the
                        // same task.
                        activity.finishAffinity();
                    }
                });
                break;
            case "stopTracking":
                // Opts out across each SDK in one step: the bfgGameManagedPolicy targeting flag,
                // Facebook event usage, AppsFlyer anonymizing and IronSource consent.
                bfgGameManagedPolicy.enableTargetedAdvertising(false);
                FacebookSdk.setLimitEventAndDataUsage(activity, true);
                AppsFlyerLib.getInstance().anonymizeUser(true);
                IronSource.setConsent(false);
                break;
            case "showLoading":
                ((Main) activity).showLoadingScreen();
                break;
            case "hideLoading":
                ((Main) activity).hideLoadingScreen();
                break;
            case "showNoInternet":
                JSONObject params = new JSONObject(data.toString());
                String message = params.optString("message");
                // A missing action becomes null rather than an empty string, and a missing data
                // object is null as well.
                String action = params.optString("action", null);
                JSONObject actionData = params.optJSONObject("data");
                ((Main)activity).showNoInternetDialog(message, action, actionData);
                break;
            // The payload must already be an Integer; any other type throws ClassCastException
            // here.
            case "updateProgress":
                ((Main)activity).updateLoadingProgress((Integer) data);
                break;
            case "onBack":
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                    }
                });
                break;
            case "dispatchNative":
            case "exitApp":
                // Both commands take a JSON array of {"action","data"} objects dispatched in
                // order; both keys are read with getString, so an entry lacking either throws and
                // stops the rest.
                JSONArray q = new JSONArray(data.toString());
                for (int i=0; i<q.length(); i++) {
                    JSONObject nativeAction = q.getJSONObject(i);
                    dispatchNative(nativeAction.getString("action"), nativeAction.getString("data"));
                }
                break;
            default:
                Timber.w("Invalid command: " + command);
        }
        // Sent after every command, unknown ones included, but skipped when a step above throws.
        callbackContext.success();
    }

    public static native int getRestartCount();

    private void dispatchNative(String action, String paramData) throws JSONException {
        switch(action) {
            // data is a JSON array whose elements, objects or JSON strings, are read as text and
            // parsed as further {action,data} pairs, each dispatched recursively, so
            // multipleAction may nest.
            case "multipleAction": {
                JSONArray q = new JSONArray(paramData);

                for (int i = 0; i<q.length(); i++) {
                    JSONObject nextAction = new JSONObject(q.optString(i));
                    dispatchNative(nextAction.optString("action"), nextAction.optString("data"));
                }
                break;
            }
            case "launchSAKit":
            case "performActionSAKit": {
                final JSONObject json = new JSONObject(paramData);
                final JSONObject data = json.optJSONObject("data");
                // With data.asScene true, cocos is restarted on the GL thread and Main's launch
                // action and data are set before launchSAKit is called; otherwise the action goes
                // straight to performAction with data as a string.
                if (data != null && data.optBoolean("asScene")) {
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxHelper.nativeRestartCocos();
                            Cocos2dxHelper.nativeRender();
                            ((Main)activity).mLaunchAction = json.optString("action");
                            ((Main)activity).mLaunchData = data;
                            ((Main)activity).launchSAKit();
                        }
                    });
                } else {
                    ((Main)activity).performAction(json.optString("action"), json.optString("data"));
                }
                break;
            }
            case "openURL": {
                Cocos2dxHelper.openURL(activity, paramData);
                break;
            }
            // The loading screen and cleanupToHide run first on this thread, then the cocos
            // restart and a fresh login(null, null) are queued on the GL thread.
            case "restartApp": {
                ((Main)activity).showLoadingScreen();
                ((Main)activity).performAction("cleanupToHide");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxHelper.nativeRestartCocos();
                        Cocos2dxHelper.nativeRender();
                        ((Main)activity).login(null, null);
                    }
                });
                break;
            }
            case "submit": {
                JSONObject params = new JSONObject(paramData);
                handleSubmit(params);
                break;
            }
            case "clearDeviceCache": {
                ((Main)activity).clearDeviceCache();
                break;
            }
            default:
                Timber.w("Unknown native action: " + action);
        }
    }

    private void handleSubmit(final JSONObject params) {
        // The blocking HTTPS read runs on a new thread, off the caller's thread; the alerts in the
        // reply are dispatched from that thread too.
        Runnable submitRunnable = new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConnection = null;
                try {
                    URL url = new URL(params.optString("url"));
                    // The cast to HttpsURLConnection means a plain http URL throws
                    // ClassCastException, which the catch below logs.
                    urlConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
                    InputStream in = urlConnection.getInputStream();

                    String response = ((Main)activity).readGET(in);

                    JSONObject json = new JSONObject(response);
                    // A missing alerts field defaults to an empty array, so a reply without alerts
                    // does nothing.
                    JSONArray alerts = new JSONArray(json.optString("alerts", "[]"));
                    for (int i=0; i<alerts.length(); i++) {
                        JSONObject alert = new JSONObject(alerts.optString(i));
                        String alertType = alert.optString("type");
                        if(alertType.equals("performAction")) {
                            dispatchNative(alert.optString("action"), alert.optString("data"));
                        } else if(alertType.equals("message")) {
                            // Message alerts rename text to message before reaching
                            // genericMessage, e.g. {"type":"message","text":"Hi"} becomes
                            // {"type":"message","message":"Hi"}.
                            alert.put("message", alert.remove("text"));
                            ((Main)activity).performAction("genericMessage", alert);
                        } else {
                            dispatchNative("alert", !(alert instanceof JSONObject) ? alert.toString() : JSONObjectInstrumentation.toString((JSONObject) alert));
                        }
                    }
                } catch (Exception e) {
                    // Any failure, from the URL through parsing to dispatch, is logged and ends
                    // the loop; finally still disconnects.
                    Timber.e(e, "handleSubmit() " + e);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        };
        new Thread(submitRunnable).start();
    }
}
