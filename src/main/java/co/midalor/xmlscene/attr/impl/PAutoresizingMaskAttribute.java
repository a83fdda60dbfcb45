/*
 * Parses a space-separated list of autoresizing mask names into one flag set and, once a view is
 * built, hooks that set into its parent's layout passes. setupValue folds each token into
 * maskBitmap. apply(BuildingResult) first forces MATCH_PARENT size on a root view, or on a view
 * whose parent builder sizes itself from its own parent. Then, when a parent view exists, it
 * registers an OnAutoresizeLayoutListener carrying maskBitmap on the parent's layout changes and
 * on one pre-draw pass. setupValue has to run before apply(BuildingResult), because the listener
 * receives the mask value at that moment.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.attr.autoresize_mask.AutoresizingMask;
import co.midalor.xmlscene.attr.autoresize_mask.OnAutoresizeLayoutListener;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PAutoresizingMaskAttribute implements IXMLScenePrioritizedAttribute {
	
	/**
	 * Passed to String.split, so it is read as a regex; runs of spaces yield empty tokens, which
	 * end up as None.
	 */
	public static final String AUTORESIZING_MASK_SEPARATOR = " ";

	/**
	 * Accumulated flags; starts as None's flag and is reset to it on each non-empty setupValue
	 * call.
	 */
	private int maskBitmap = AutoresizingMask.None.maskFlag;
	
	@Override
	public AttributePriority getPriority() {
		return AttributePriority.Low;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}
	
	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
	}

	@Override
	public void setupValue(String value) {

		// Null or empty input returns early and keeps whatever mask was set before.
		if (TextUtils.isEmpty(value)) {
			return;
		}
		String[] maskTextValues = value.split(AUTORESIZING_MASK_SEPARATOR);

		maskBitmap = AutoresizingMask.None.maskFlag;
		
		for (String maskValue : maskTextValues) {
			AutoresizingMask mask = null;
			try {
				// Exact enum constant names are tried first; valueOf is case-sensitive, so any
				// other spelling reaches the aliases below.
				mask = AutoresizingMask.valueOf(maskValue);
			} catch (IllegalArgumentException e) {
				// Aliases are matched case-insensitively; each margin alias maps to the flag of
				// the opposite side, e.g. "margin-right" gives FlexibleLeftMargin.
				if ("height".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleHeight;
				}
				else if ("width".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleWidth;
				}
				else if ("margin-right".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleLeftMargin;
				}
				else if ("margin-left".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleRightMargin;
				}
				else if ("margin-top".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleBottomMargin;
				}
				else if ("margin-bottom".equalsIgnoreCase(maskValue)) {
					mask = AutoresizingMask.FlexibleTopMargin;
				}
				else {
					// Unrecognised tokens map to None rather than throwing, so one bad token never
					// aborts parsing.
					mask = AutoresizingMask.None;
				}

			}
			// The result of setFlag is stored back, so each token builds on the bitmap left by the
			// previous one.
			maskBitmap = mask.setFlag(maskBitmap);
		}			

	}
	

	@Override
	public void apply(BuildingResult result) {

		if (result == null || result.view == null || result.builder == null) {
			return;
		}
		View parent = result.builder.getParentView();
		IXMLSceneConcreteViewBuilder parentBuilder = result.builder.getParentBuilder();
		// && binds tighter than ||, so this holds for a root view (no parent view and no parent
		// builder) or when the parent builder's width or height depends on its own parent.
		if (parent == null && parentBuilder == null ||
			parentBuilder != null && (reliesOnParent(parentBuilder.getWidth()) ||
			reliesOnParent(parentBuilder.getHeight()))) {
			setupViewMatchParentSize(result);
		}
		
		// Listeners are attached only when a parent view exists, since they observe the parent.
		if (parent != null) {
			setupOnLayoutChangeListener(result);
		}
	}	
			
    private void setupOnLayoutChangeListener(BuildingResult result) {
    	View parent = result.builder.getParentView();
        // maskBitmap is an int passed by value here, so later setupValue calls do not reach this
        // listener.
        OnAutoresizeLayoutListener onLayoutChangeListener = new OnAutoresizeLayoutListener(result, maskBitmap);
        ViewTreeObserver vto = parent.getViewTreeObserver();
        // The pre-draw listener gives one forced pass before a draw; the layout-change listener
        // covers every later relayout of the parent.
        if (vto != null) {
            MyOnPreDrawListener listener = new MyOnPreDrawListener(parent, onLayoutChangeListener);
            vto.addOnPreDrawListener(listener);
        }
        parent.addOnLayoutChangeListener(new MyOnLayoutChangeListener(onLayoutChangeListener));
        
    }

	/**
	 * True for a negative value, a percentage or a parent-based size; the first clause reduces to
	 * value < 0. Example: value -1, not a percentage, gives true; a fixed value of 120 gives
	 * false.
	 */
	private static boolean reliesOnParent(PSizeDimension dimension) {
		return (dimension.value < 0 && !dimension.isPercent && !dimension.basedOnParentSize ||
	        dimension.isPercent || dimension.basedOnParentSize);
	}

    /**
     * Adapts the platform layout-change callback to OnAutoresizeLayoutListener, passing all nine
     * arguments unchanged.
     */
    private static class MyOnLayoutChangeListener implements View.OnLayoutChangeListener {

        private final OnAutoresizeLayoutListener layoutChangeListener;

        public MyOnLayoutChangeListener(OnAutoresizeLayoutListener layoutChangeListener) {
            this.layoutChangeListener = layoutChangeListener;
        }
		
        @Override
        public void onLayoutChange(View view, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        	if (layoutChangeListener != null) {
	            layoutChangeListener.onLayoutChange(view, left, top, right, bottom, oldLeft,oldTop, oldRight, oldBottom);
        	}
        }

    }

	/**
	 * Nonpositive sizes (0, MATCH_PARENT -1, WRAP_CONTENT -2) all become MATCH_PARENT, while
	 * positive pixel sizes stay. A view without params gets fresh PCustomLayout params filling
	 * both axes.
	 */
	private static void setupViewMatchParentSize(BuildingResult result) {
		ViewGroup.LayoutParams params = result.view.getLayoutParams();
		if (params == null) {
			params = new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		else {
			if (params.width <= 0) {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			if (params.height <= 0) {
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}
		// Set back even when the existing object was edited in place, so the view picks up the
		// change.
		result.view.setLayoutParams(params);
	}

    /**
     * Each instance runs once: it applies a pending autoresize change to the watched view before a
     * draw, unregisters itself and, while listenerCount is positive, registers a copy with the
     * count lowered by one.
     */
    private static final class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    	
    	/**
    	 * Remaining re-registrations; the two-argument constructor leaves it at 0, so that
    	 * instance runs exactly once.
    	 */
    	private int listenerCount = 0;
    	private View view;
    	private final OnAutoresizeLayoutListener onAutoresizeLayoutListener;
    	
    	public MyOnPreDrawListener(View view, int listenerCount, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
    		this.view = view;
    		this.listenerCount = listenerCount;
    		this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
    	}

		public MyOnPreDrawListener(View view, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			this.view = view;
			this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
		}

		@Override
		public boolean onPreDraw() {
    		
    		// view is cleared after the first run, so a late second call only lets drawing go on.
    		if (view == null) {
    			return true;
    		}
    		
    		// On a reported change, a layout is requested and the view is also laid out at once
    		// with its current bounds, so the change shows in this draw.
    		if (onAutoresizeLayoutListener != null && onAutoresizeLayoutListener.isLayoutWasChanged()) {
    			view.requestLayout();
    			view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    		}
    		
    		ViewTreeObserver vto = view.getViewTreeObserver();
    		if (vto != null) {
	    		vto.removeOnPreDrawListener(this);

	    		if (listenerCount > 0) {
	    			// Example: count 2 registers a copy with 1, which registers one with 0, which
	    			// stops, giving three runs in total.
	    			MyOnPreDrawListener listener = new MyOnPreDrawListener(view, --listenerCount, onAutoresizeLayoutListener);
	    			vto.addOnPreDrawListener(listener);
	    		}
    		}
			view = null;
    		// Returning true never cancels the draw.
    		return true;
    	}
    }
}
