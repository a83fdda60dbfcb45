/*
 * Tracks the stack of scene views shown over the current activity and keeps it in step with the
 * activity lifecycle. onStart recreates each unfinished view for the activity, adds it to the
 * window and gives the top non-dialog view front status. onStop saves and removes the views,
 * sweeps leftover scene views from the content view and stops connect plugins. onSceneViewAdded
 * and onSceneViewRemoved keep front status and focus right as views are pushed and popped; a
 * dialog added on top does not take front status from the view beneath. The class also owns one
 * translucent base dialog and cycles stop and start when resources change.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collection;

public class RaveSceneViewManager {
	
	private static final String TAG = "RaveSceneViewManager";
	
	public static enum ViewManagerState {
		STOPPED, STARTED;
	}
	
	private Context context;
	private ArrayList<SceneContextView> viewStack;
	private ViewManagerState state;
	/**
	 * Set by the first onStart and never cleared; assertUsage checks it.
	 */
	private boolean wasEverStarted;
	private Dialog baseDialog;
	
	public RaveSceneViewManager(Context context) {
		this.context = context;
		viewStack = new ArrayList<SceneContextView>();
		state = ViewManagerState.STOPPED;
		wasEverStarted = false;
	}
	
	/**
	 * This method should be called when the host Activity has been started.  It recreates the views of
	 * all unfinished SceneContexts for the given activity and adds them to the window.
	 */
	public void onStart(Activity currentActivity) {
		// Set before the early return, so a repeated call still counts.
		wasEverStarted = true;
		//Ensure that if a double call to onStart occurs, that we do not process either the plugin onStart or any
		//of the following logic twice.
		if (state == ViewManagerState.STARTED) {
			return;
		}
		//Manually call onStart for all connect plugins
		for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
			try {
				plugin.onStart(currentActivity);
			} catch (Throwable e) {
				RaveLog.e(TAG, e.getMessage(), e);
			}
		}
		ArrayList<SceneContextView> newContexts = new ArrayList<SceneContextView>();
		for (SceneContextView view : viewStack) {
			if (view.getSceneContext().isFinished()) {
                RaveLog.e(TAG, "View's scene context is finished!");
				continue;
			}
            // Views are recreated for the new activity rather than reused; a finished context is
            // dropped, shrinking the stack by one.
            SceneContextView newContextView = view.createNewView(currentActivity);
            newContextView.addToWindow();
            newContexts.add(newContextView);
            newContextView.getSceneContext().onViewAdded();
		}
		viewStack.clear();
		viewStack.addAll(newContexts);
		
		SceneContextView topView = getTopNonDialogView();
		if (topView != null) {
			topView.onFrontChanged(true);
		}
		
		// Focus goes to the last view, even a dialog, while front status went to the top
		// non-dialog view.
		if (viewStack.size() > 0) {
			if (!viewStack.get(viewStack.size()-1).requestFocus()) {
                RaveLog.w(TAG, "View did not accept focus after add");
            } else {
				RaveLog.d(TAG, "View accepted focus after add");
			}
		}
		
		state = ViewManagerState.STARTED;
	}
	
	public void onStop() {
		//Ensure that if a double call to onStop occurs, none of these end up occurring twice unintentionally
		if (state == ViewManagerState.STOPPED) {
			return;
		}
				
		SceneContextView topView = getTopNonDialogView();
		if (topView != null) {
			topView.onFrontChanged(false);
		}
		
		// Walks from top to bottom so each view saves its state just before it is detached.
		for (int index = this.viewStack.size(); index > 0; index--) {
			this.viewStack.get(index-1).saveState();
			this.viewStack.get(index-1).removeFromWindow();
		}
		
		final Activity currentActivity = MidaLor.getManager().getCurrentActivity();
		// The instanceof test also skips a null activity.
		if (currentActivity instanceof Activity) {
			ViewGroup baseView = (ViewGroup)currentActivity.findViewById(android.R.id.content);
			
			//Remove any SceneContextViews that were not properly removed from the hierarchy
			for (int index = baseView.getChildCount(); index > 0; index--) {
				if (baseView.getChildAt(index-1) instanceof SceneContextView) {
					RaveLog.i(TAG, "cruft!");
					baseView.removeViewAt(index-1);
				}
			}
		}
		
		//Manually call onStop for all connect plugins
		for (RaveConnectPlugin plugin : (Collection<RaveConnectPlugin>) (Collection) MidaLor.authenticationManager.getConnectPlugins()) {
			plugin.onStop();
		}
		
		state = ViewManagerState.STOPPED;
	}
	
	public void onSceneViewAdded(SceneContextView view) {
		SceneContextView previousTopView = getTopNonDialogView();
		
		// The previous top keeps front status when the new view is a dialog.
		if (!view.isDialog() && previousTopView != null && !previousTopView.isDialog()) {
			previousTopView.onFrontChanged(false);
		}
		
		this.viewStack.add(view);
		view.onFrontChanged(true);
		if (!view.requestFocus()) {
            RaveLog.w(TAG, "View did not accept focus after add");
        } else {
			RaveLog.d(TAG, "View accepted focus after add");
		}
	}
	
	/**
	 * Finds the topmost matching entry. Views above it are finished first; finish() may change
	 * viewStack, so the index is checked against its size again before removing.
	 */
	public void onSceneViewRemoved(SceneContextView view) {
		//Find the topmost occurrence of the view, finish the views above it and remove it
		for (int index = this.viewStack.size()-1; index >= 0; index--) {
			if (viewStack.get(index).equals(view)) {
				
				for (int viewToFinish = this.viewStack.size()-1; viewToFinish > index; viewToFinish--) {
					SceneContextView viewNeedingToBeFinished = viewStack.get(viewToFinish);
					if (viewNeedingToBeFinished != null) {
						viewNeedingToBeFinished.finish();
					}
				}
				
				if (index >= this.viewStack.size()) {
					//viewStack outdated
					return;
				}
				
				SceneContextView viewToRemove = viewStack.remove(index);
				
				// After removal this is the new top non-dialog view; it regains front status only
				// if the removed view was not a dialog, and it is given focus either way.
				SceneContextView previousTopView = getTopNonDialogView();
				viewToRemove.onFrontChanged(false);
				
				if (previousTopView != null) {
					if (!viewToRemove.isDialog()) {
						previousTopView.onFrontChanged(true);
					}
					if (!previousTopView.requestFocus()) {
                        RaveLog.w(TAG, "View did not accept focus");
                    }
				}
				return;
			}
		}
	}
	
	public void clear() {
		viewStack.clear();
	}
	
	/**
	 * Scans from the top; returns null for an empty stack or one holding only dialogs.
	 */
	public SceneContextView getTopNonDialogView() {
		for (int index = viewStack.size(); index > 0; index--) {
			SceneContextView view = viewStack.get(index-1);
			if (!view.isDialog()) {
				return view;
			}
		}
		return null;
	}
	
	public void logStack() {
		for (int index = 0; index < viewStack.size(); index++) {
			SceneContextView view = viewStack.get(index);
			RaveLog.i(TAG, "Stack ["+index+"] "+view.getSceneContext().getClass().getCanonicalName());
		}
	}
	
	public ViewManagerState getState() {
		return state;
	}
	
	public void assertUsage() {
		if (!wasEverStarted) {
			throw new RuntimeException("MidaLor requires calls to MidaLor.onStart(Activity) and MidaLor.onStop() corresponding with the standard Activity lifecycle.  Make sure you have called MidaLor.onStart before showing any scenes.");
		}
	}
	
	/**
	 * Creates and shows a full-screen translucent dialog once; later calls return that same dialog
	 * without showing it again, even if it was dismissed elsewhere.
	 */
	public Dialog getOrCreateBaseDialog(Context context) {
		if (baseDialog == null) {
			baseDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);		
			ViewGroup contentView = (ViewGroup)baseDialog.findViewById(android.R.id.content);
			if (contentView == null) {
				RaveLog.w(TAG, "No content view in base dialog");
			} else {
				if (contentView.getChildCount() > 0) {
					RaveLog.v(TAG, "Removing children from base dialog content view");
					contentView.removeAllViews();
				}
			}
            Log.d("RaveSceneViewManager", "Showing Dialog");
            if (!baseDialog.isShowing()) {
                Log.d("RaveSceneViewManager", "It's not already showing. Continuing");
                baseDialog.show();
            }
		} else {
			Log.d("RaveSceneViewManager", "Base dialog already exists... returning");
		}
		return baseDialog;
	}
	
	public Dialog getBaseDialog() {
		return baseDialog;
	}
	
	/**
	 * The reference is cleared even when dismiss throws, so the next getOrCreateBaseDialog builds
	 * a new dialog.
	 */
	public void removeBaseDialog() {
		if (baseDialog != null) {
			if (baseDialog.isShowing()) {
				try {
				    baseDialog.dismiss();
				} catch (Exception dismissException) {
				    //Don't actually do anything. This just prevents a crash
				}
			}
		}
		baseDialog = null;
	}
	
	/**
	 * A full onStop then onStart on the UI thread saves, removes and recreates every unfinished
	 * view.
	 */
	public void onResourcesChanged() {
		RaveLog.v(TAG, "Resources Changed - Cycling views");
		MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onStop();
				onStart(MidaLor.getManager().getCurrentActivity());
			}
		});
	}
	
	/**
	 * Walks top to bottom pausing and stopping each unfinished context; only the bottom one (index
	 * 0) also gets onDestroy. Every view is then removed from the window, finished or not, and the
	 * stack is emptied.
	 */
	public void dismissAll() {
		if (viewStack.size() > 0) {
			for (int index = viewStack.size(); index > 0; index--) {
				RaveSceneContext sceneContext = viewStack.get(index-1).getSceneContext();
				if (sceneContext.isFinished()) {
					continue;
				}
				sceneContext.onPause();
				sceneContext.onStop();
				if (index-1 == 0) {
					sceneContext.onDestroy();
				}
			}
		}
		
		for (SceneContextView scView : viewStack) {
		
			scView.removeFromWindow();
		}
		
		viewStack.clear();
	}
}
