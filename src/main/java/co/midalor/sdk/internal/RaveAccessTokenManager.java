package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.internal.net.RaveServerGateway;

import org.json.JSONObject;

/**
 * Asks the server for an access token of the current user (GET /me/access_token).
 */
public class RaveAccessTokenManager {

	public static void fetchAccessToken(Context context, final AccessTokenListener listener) {
		RaveServerGateway gateway = MidaLor.getManager().getServerGateway();
		gateway.queueRequest(gateway.createJSONGETRequest("/me/access_token", null, new RaveServerGateway.RaveServerJSONResponseHandler() {
			@Override
			public void onResponse(JSONObject response, RaveException exception) {
				if (listener == null) {
					return;
				}
				if (exception != null) {
					listener.onComplete(null, exception);
				} else {
					listener.onComplete(response.optString("access_token", null), null);
				}
			}
		}));
	}
}
