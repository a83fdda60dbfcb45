/*
 * Bridges push-notification and launch state between the Android activity and the script side of
 * the app. A notification intent reaches handleIntent through onNewIntent. Its extras are either
 * posted at once as JSON, when the script has said it is ready, or kept in a static pending bundle
 * that getPushNotification or getPushNotificationData hands over once and then clears. The same
 * intent also yields launch options, a data URL and a bfg extra. sendResume POSTs these from a
 * background thread, or they wait in deferredLaunchOptions until onLogin runs. execute also
 * creates notification channels and returns the messaging token, and executeFunction opens the
 * notification settings screen.
 */
package com.taldevik.acecasino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.telvator.cobra.PluginUtil;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushNotificationPlugin extends NativePlugin
{
	static final String TAG = "PushNotification";
    /**
     * Extras of the last notification intent that arrived while the script was not ready. It is
     * static, so it outlives this plugin instance, and a newer intent overwrites one that has not
     * been read.
     */
    private static Bundle pendingPushNotificationData = null;
    /**
     * Set only by setReadyForPushNotifications; handleIntent reads it to decide whether extras are
     * posted now or buffered. It is static, so every instance shares it.
     */
    private static boolean jsReadyForPushNotifications = false;

	/**
	 * Launch options built while no login response existed; only the latest is kept, and onLogin
	 * sends it at most once.
	 */
	private JSONObject deferredLaunchOptions = null;

	PushNotificationPlugin(Main activity)
	{
		super(activity);
	}

	public void onLogin(JSONObject loginResponse) {
		// Clearing after the send keeps a later login from repeating the resume call; sendResume
		// itself re-checks that the activity has a login response.
		if ( deferredLaunchOptions != null ) {
			sendResume(deferredLaunchOptions);
			deferredLaunchOptions = null;
		}

	}

    public void onNewIntent(Intent intent){
		handleIntent(intent);
	}

	@Override
	public void execute(String methodName, Object args, CallbackContext callbackContext) throws JSONException
	{
		switch (methodName) {
			case "createChannel":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Arguments arrive as a JSON object and missing fields fall back, so an empty
					// object creates a channel with ID and name "general" and an empty
					// description.
					JSONObject arg0 = new JSONObject(args.toString());
					String channelID = arg0.optString("channelID", "general");
                    String channelName = arg0.optString("channelName", channelID);
                    String channelDescription = arg0.optString("channelDescription", "");
                    NotificationChannel generalChannel = new NotificationChannel(channelID, channelName , NotificationManager.IMPORTANCE_DEFAULT);
                    generalChannel.setDescription(channelDescription);
                    generalChannel.enableVibration(true);
                    generalChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(generalChannel);
                }
				break;

			case "getPushNotification":
			{
                JSONObject notification = new JSONObject();
                // Each extra is copied into a JSON object, with JSONObject.wrap converting the
                // value; a key whose put throws is logged and skipped rather than failing the
                // call.
                if( pendingPushNotificationData != null && Build.VERSION.SDK_INT >= 19 ) {
                    for (String key : pendingPushNotificationData.keySet()) {
                        try {
                            notification.put(key, JSONObject.wrap(pendingPushNotificationData.get(key)));
                        } catch (JSONException e) {
                            Timber.e("Invalid key in pending push " + key);
                        }
                    }
                }
				// The reply is null when nothing is pending, and the bundle is cleared either way,
				// so a notification reaches the script once. This case and getPushNotificationData
				// consume the same bundle, so whichever is called first takes it.
				callbackContext.success(pendingPushNotificationData != null ? notification.toString() : null);
                pendingPushNotificationData = null;
				break;
			}

			case "getPushNotificationData":
			{
				// Returns only the bfdata string of the pending extras, or null when that extra is
				// absent or nothing is pending.
				String pushNotificationData = pendingPushNotificationData != null
					? pendingPushNotificationData.getString("bfdata")
					: null;
				callbackContext.success(pushNotificationData);
				pendingPushNotificationData = null;
				break;
			}


            case "getFirebaseToken":
            {
                // A token saved earlier in shared preferences is returned at once; otherwise a
                // fetch starts and the reply is sent from its completion handler.
                String token = SAFirebaseMessagingService.getToken( activity );
                if( token != null ) {
                    JSONObject result = new JSONObject();
                    result.put("token", token);
                    callbackContext.success( result );
                }
                else {
                    SAFirebaseMessagingService.fetchToken( activity, new Runnable(){
                        @Override
                        public void run() {
                            // The handler also runs after a failed fetch; the stored token is then
                            // still null, and put with a null value leaves result without a token
                            // key.
                            JSONObject result = new JSONObject();
                            try {
                                result.put("token", SAFirebaseMessagingService.getToken( activity ));
                            } catch (JSONException e) {
                            }
                            callbackContext.success( result );
                        }
                    });
                }
                break;
            }

            case "setReadyForPushNotifications":
			{
                // Expects a JSON array whose first element is the flag, e.g. [true]. Turning it on
                // does not flush the pending bundle, which the script still has to pull with
                // getPushNotification.
                JSONArray params = new JSONArray(args.toString());
                boolean isReady = params.getBoolean(0);
                jsReadyForPushNotifications = isReady;
				callbackContext.success();
				break;
			}

			default:
				callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, methodName);
			break;
		}
	}

	@Override
	public String executeFunction(String methodName, Object args) throws JSONException
	{
        // Arguments are parsed as a JSON object before the switch, so args that are not an object
        // throw JSONException even for a command that ignores them.
        JSONObject arg0 = new JSONObject(args.toString());

        switch (methodName) {

            case "notificationSettings":
            {
                Intent intent = new Intent();
                // Picks the screen by API level: from API 26 the app notification page with the
                // standard package extra, on API 21 to 25 the same page with package and uid
                // extras, and below that the app details page.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", activity.getPackageName());
                    intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                }
                activity.startActivity(intent);
                break;
            }

            default:
                Timber.e("FirebasePlugin trying to execute unknown command: " + methodName);
                break;
        }
		// Every path returns null, so these commands report no result back.
		return null;
	}

	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// With no extras, or below API 19, no notification data is handled, but launch options are
		// still built below.
		if( extras != null && Build.VERSION.SDK_INT >= 19 ) {
			if ( jsReadyForPushNotifications ) {
                // When present, bfdata is posted on its own first, then the whole extras map as
                // one JSON object.
                if( extras.containsKey("bfdata") ) {
                	((Main)activity).performAction("postPushNotificationData", extras.getString("bfdata"));
                }
                JSONObject notification = new JSONObject();
                for (String key : extras.keySet()) {
                    try {
                        notification.put(key, JSONObject.wrap(extras.get(key)));
                    } catch (JSONException e) {
                        Timber.e("Invalid key in pending push " + key);
                    }
                }
				((Main)activity).performAction("postPushNotification", notification.toString());
			} else {
                pendingPushNotificationData = extras;
            }
		}

        // Built for every intent. An intent with neither a data URL nor a bfg extra still gives an
        // empty object, which is sent or replaces any earlier deferred one.
        JSONObject newLaunchOptions = new JSONObject();
        try {
            if (intent.getDataString() != null) {
                newLaunchOptions.put("UIApplicationLaunchOptionsURLKey", intent.getDataString());
            }
            if (extras != null && extras.containsKey("bfg")) {
                newLaunchOptions.put("bfg", extras.getString("bfg"));
            }
        } catch (Exception e) {
            Timber.e("handleIntent() " + e);
            PluginUtil.recordException(e);
            return;
        }

        // Before a login response exists, the options wait for onLogin.
        if ( ((Main)activity).mLoginResponse != null ) {
            sendResume(newLaunchOptions);
        } else {
            deferredLaunchOptions = newLaunchOptions;
        }


    }

	private void sendResume(JSONObject newLaunchOptions) {
		if ( ((Main)activity).mLoginResponse != null ) {
			// The values are read on the calling thread and captured as finals, so the background
			// thread works on fixed values.
			final String appBaseURL = ((Main) activity).mAppBaseURL;
			final String comboID = ((Main) activity).mComboID;
			final String characterID = ((Main) activity).mLoginResponse.optString("characterID");
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					HttpsURLConnection connection = null;
					try {
						// POSTs a JSON body with characterID and launchOptions to the base URL
						// followed by /characters/resume/ and the combo ID. The response stream is
						// read before disconnecting, but its result is not used.
						connection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(new URL(appBaseURL + "/characters/resume/" + comboID).openConnection());
						connection.setDoOutput(true);

						JSONObject dict = new JSONObject();
						dict.put("characterID", characterID);
						dict.put("launchOptions", newLaunchOptions);
						((Main) activity).writePOST(connection.getOutputStream(), dict.toString());

						((Main) activity).readGET(connection.getInputStream());
						Log.d(TAG, "sendResume in pushnotificationplugin " + dict.toString());
					} catch (Exception e) {
						Timber.e("handleIntent() " + e);
						PluginUtil.recordException(e);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}

				}
			});
			// The request runs off the calling thread so it does not block it; failures are logged
			// and recorded, and finally closes the connection.
			thread.start();
		}
	}
}
