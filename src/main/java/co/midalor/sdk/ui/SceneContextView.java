package co.midalor.sdk.ui;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;

/**
 * The view a scene context shows its scene in, laid over the current Activity's content. The
 * scene view manager keeps these in a stack and, when the Activity changes, makes a new one for
 * the same scene context (createNewView), keeping the views' saved state.
 */
public class SceneContextView extends FrameLayout {

	private final Activity activity;
	private RaveSceneContext sceneContext;
	private boolean isDialog;
	private FrameLayout.LayoutParams sceneLayoutParams;
	private ViewGroup sceneView;
	private SparseArray<Parcelable> savedState;
	private boolean inWindow;

	public SceneContextView(Activity activity) {
		super(activity);
		this.activity = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
	}

	public void setIsDialog(boolean isDialog) {
		this.isDialog = isDialog;
	}

	public boolean isDialog() {
		return isDialog;
	}

	public void setSceneContext(RaveSceneContext sceneContext) {
		this.sceneContext = sceneContext;
	}

	public RaveSceneContext getSceneContext() {
		return sceneContext;
	}

	public void setSceneLayoutParams(FrameLayout.LayoutParams sceneLayoutParams) {
		this.sceneLayoutParams = sceneLayoutParams;
	}

	public boolean isInWindow() {
		return inWindow;
	}

	/**
	 * Builds the scene, lays it over the Activity and starts it.
	 */
	public void show() {
		sceneContext.setContext(activity);
		buildSceneView();
		addToWindow();
		MidaLor.getManager().getSceneViewManager().onSceneViewAdded(this);
		sceneContext.onViewAdded();
		sceneContext.onStart();
	}

	private void buildSceneView() {
		removeAllViews();
		sceneView = sceneContext.createDefaultRootView();
		addView(sceneView, sceneLayoutParams != null ? sceneLayoutParams
				: new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (savedState != null) {
			sceneView.restoreHierarchyState(savedState);
		}
	}

	/** A view for the same scene context in another Activity. */
	public SceneContextView createNewView(Activity currentActivity) {
		SceneContextView view = new SceneContextView(currentActivity);
		view.isDialog = isDialog;
		view.sceneLayoutParams = sceneLayoutParams;
		view.savedState = savedState;
		view.sceneContext = sceneContext;
		sceneContext.setContext(currentActivity);
		sceneContext.setSceneContextView(view);
		view.buildSceneView();
		return view;
	}

	public void addToWindow() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		inWindow = true;
	}

	public void removeFromWindow() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		inWindow = false;
	}

	public void saveState() {
		if (sceneView != null) {
			savedState = new SparseArray<Parcelable>();
			sceneView.saveHierarchyState(savedState);
		}
	}

	/** The topmost scene is resumed; one covered by another scene is paused. */
	public void onFrontChanged(boolean isFront) {
		if (isFront) {
			sceneContext.onResume();
		} else {
			sceneContext.onPause();
		}
	}

	/**
	 * Takes the scene off the screen and the stack and ends its context.
	 */
	public void finish() {
		if (!inWindow) {
			return;
		}
		removeFromWindow();
		MidaLor.getManager().getSceneViewManager().onSceneViewRemoved(this);
		sceneContext.onStop();
		sceneContext.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			sceneContext.onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
