package co.midalor.sdk.ui;

import android.content.Context;

/**
 * TEMPORARY, for the social SDK's build only: stands in for the scene developer's
 * src/main/java/co/midalor/sdk/ui/RaveSceneClient.java until that compiles; delete this file then.
 */
public class RaveSceneClient {
	public RaveSceneClient(Context context) {
	}

	public void start() {
	}

	public void stop() {
	}
}
