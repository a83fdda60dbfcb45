/*
 * Dispatches layout-change notifications for a view to registered listeners, passing the new
 * bounds from each onLayout call along with the bounds the view reported at the end of the
 * previous call. Listeners live in a holder that is created lazily, so the list exists only after
 * the first non-null listener is added. onLayout must run on each layout pass of the view for the
 * old bounds to match the previous layout.
 */
package co.midalor.xmlscene.ui;

import android.view.View;

import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;

import java.util.ArrayList;

public class LayoutChangeManager {
    ListenerInfoCompatible mListenerInfo;
    private int oldL, oldT, oldR, oldB;

    public LayoutChangeManager() {
    }

    public void onLayout(View view,boolean changed, int left, int top, int right, int bottom) {
        if (mListenerInfo != null && mListenerInfo.mOnLayoutChangeListeners != null) {
            // Iterates over a shallow clone so that a listener which adds or removes listeners
            // from inside its callback does not change the list being walked.
            @SuppressWarnings("unchecked")
            ArrayList<OnLayoutChangeListenerCompatible> listenersCopy =
                    (ArrayList<OnLayoutChangeListenerCompatible>) mListenerInfo.mOnLayoutChangeListeners.clone();
            int numListeners = listenersCopy.size();
            for (int i = 0; i < numListeners; ++i) {
                listenersCopy.get(i).onLayoutChange(view,left, top, right, bottom, oldL, oldT, oldR, oldB);
            }
        }

        // Read from the view after dispatch, so the next call reports these as the old bounds;
        // before the first call they are all zero.
        oldL = view.getLeft();
        oldT = view.getTop();
        oldB = view.getBottom();
        oldR = view.getRight();
    }


    private ListenerInfoCompatible getListenerCompatibleInfo() {
        if (mListenerInfo != null) {
            return mListenerInfo;
        }
        mListenerInfo = new ListenerInfoCompatible();
        return mListenerInfo;
    }


    public void addOnlayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
        if (listener == null) {
            return;
        }
        ListenerInfoCompatible li = getListenerCompatibleInfo();
        if (li.mOnLayoutChangeListeners == null) {
            li.mOnLayoutChangeListeners = new ArrayList<OnLayoutChangeListenerCompatible>();
        }

        if (!li.mOnLayoutChangeListeners.contains(listener)) {
            li.mOnLayoutChangeListeners.add(listener);
        }
    }


    public void removeOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
        ListenerInfoCompatible li = mListenerInfo;
        if (li == null || li.mOnLayoutChangeListeners == null) {
            return;
        }
        li.mOnLayoutChangeListeners.remove(listener);
    }


    private static class ListenerInfoCompatible {

        private  ArrayList<OnLayoutChangeListenerCompatible> mOnLayoutChangeListeners;
    }
}
