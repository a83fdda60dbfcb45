package co.midalor.sdk;

import android.view.ViewGroup;

/**
 * Gives the SDK the view its scenes are added to, when the app wants them outside the current activity's content.
 */
public interface RaveRootViewSource {
	public ViewGroup getRootView();
}
