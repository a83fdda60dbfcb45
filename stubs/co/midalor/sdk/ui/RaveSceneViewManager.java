package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;

/**
 * TEMPORARY, for the social SDK's build only: stands in for the scene developer's
 * src/main/java/co/midalor/sdk/ui/RaveSceneViewManager.java until that compiles; delete this file then.
 */
public class RaveSceneViewManager {
	public RaveSceneViewManager(Context context) {
	}

	public void onStart(Activity activity) {
	}

	public void onStop() {
	}
}
