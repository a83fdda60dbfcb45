package co.midalor.xmlscene.ui.view;

import android.view.View;

/**
 * Layout-change callback for views that report their own layouts (see LayoutChangeManager).
 */
public interface OnLayoutChangeListenerCompatible {

	void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom);
}
