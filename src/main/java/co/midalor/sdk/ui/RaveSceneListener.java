package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

/**
 * Told once when a scene completes (see RaveSceneContext.setListener).
 */
public interface RaveSceneListener {

	void onSceneComplete(boolean wasCanceled, RaveException exception);
}
