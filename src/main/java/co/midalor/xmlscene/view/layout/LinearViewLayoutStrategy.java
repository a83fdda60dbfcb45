/*
 * Applies a linear arrangement to a built container, read from a layout string made of an
 * orientation word and an optional child margin in dips. For a PCustomLayout it stacks the
 * children by giving each one an absolute top or left margin just past the previous child. For
 * other view groups it sets spacing margins on LinearLayout params and, for a LinearLayout, its
 * orientation.
 */
package co.midalor.xmlscene.view.layout;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinearViewLayoutStrategy implements IViewLayoutStrategy {
	protected boolean isVertical = true;

	private static final String ATTRIBUTES_SEPARATOR = " ";

	private int childMargins = 0;

	public LinearViewLayoutStrategy(String layoutValue) {
		if(layoutValue == null)
			return;
		layoutValue = layoutValue.trim();
		if(TextUtils.isEmpty(layoutValue))
			return;
		
		// The first word means vertical only when it equals "vertical" ignoring case, so any other
		// word gives horizontal; "vertical 10" gives isVertical true and childMargins 10.
		String attributes[] = layoutValue.split(ATTRIBUTES_SEPARATOR);			
		if(attributes.length > 0) {
			isVertical = "vertical".equalsIgnoreCase(attributes[0]);
		}
				
		if (attributes.length > 1) {
			Pattern pattern = Pattern.compile("[-+]?[0-9]*");
			Matcher matcher = pattern.matcher(attributes[1]);

			// find takes the first match from the start, so "12dp" gives 12, while "dp12" matches
			// the empty string at index 0 and parseInt then throws, which leaves 0.
			if (matcher.find()) {
				try {
					childMargins = Integer.parseInt(matcher.group());
				} catch (NumberFormatException e) {
					// no number in the margin value, keep the default
				}
			}
		}
	}

	@Override
	public void apply(View view, List<BuildingResult> buildedViews) {
		
		// Converts the dip margin to pixels for the current screen; 10 dips at density 2.0 gives
		// 20.
		int cm = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childMargins, view.getContext().getResources().getDisplayMetrics());
		
		if(view instanceof ViewGroup) {			
			if (view instanceof PCustomLayout) {
				processLayout((PCustomLayout) view, buildedViews, cm);	
			}
			else {
				processLayout((ViewGroup) view, buildedViews, cm);
			}

			
			if(view instanceof LinearLayout) {
				((LinearLayout)view).setOrientation(isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			}
		}
	}
	
	/**
	 * Set Up ViewParams for PCustomLayout
	 * 
	 * @param customLayout
	 *            - PCustomLayout
	 * @param builds
	 *            - buildResult after Scene Building
	 * @param childMargins
	 *            - childMargins in pixels
	 */
	private void processLayout(PCustomLayout customLayout,
			List<BuildingResult> builds, int childMargins) {

		if (builds == null) {
			return;
		}
		int i = 0;
		View prevView = null;
		// Null results, and results without a builder or view, are skipped without advancing i,
		// and prevView stays the last kept view, so the next kept child is placed after it.
		for (BuildingResult build : builds) {
			if (build == null || build.builder == null || build.view == null) {
				continue;
			}
			setupChildParams(prevView, build.view, i, isVertical,
					childMargins);
			prevView = build.view;
			i++;
		}
	}
	
	/**
	 * Set Up ViewParams for a ViewGroup
	 * 
	 * @param viewGroup
	 *            - ViewGroup
	 * @param builds
	 *            - buildResult after Scene Building
	 * @param childMargins
	 *            - childMargins in pixels
	 */
	private void processLayout(ViewGroup viewGroup,
			List<BuildingResult> builds, int childMargins) {
		int childCount = viewGroup.getChildCount();
		boolean isLast;
		// Child i is paired with builds entry i, so builds must hold at least as many entries as
		// the group has children, in child order.
		for(int i = 0; i < childCount; ++i) {
			isLast = ( i == childCount -1 );
			View child = builds.get(i).view;
			setupChild(child, childMargins, i, isLast);
		}
		
		viewGroup.invalidate();
	}
	
	private void setupChild(View view, int childMargins, int i, boolean isLast) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if ( params instanceof LinearLayout.LayoutParams ) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)params;
			setupChildParams(linearParams, childMargins,  isLast);
			view.postInvalidate();
		}
	}

	private void setupChildParams(LinearLayout.LayoutParams params, int childMargins, boolean isLast ) {
		// Each child gets the spacing on its leading side, and only the last child also gets it on
		// its trailing side, so n children get n+1 gaps.
		if ( isVertical ) {
			params.topMargin = childMargins;
			if(isLast) {
				params.bottomMargin = childMargins;
			}
		} else {
			params.leftMargin = childMargins;
			if(isLast) {
				params.rightMargin = childMargins;
			}
		}
	}
	
	private static void setupChildParams(View prevView, View view,
			int i, boolean isVertical, int childMargins) {
		// The params must be PCustomLayout.LayoutParams or the cast throws; in vertical mode, a
		// previous child with height 40 and topMargin 10 plus a spacing of 8 puts this child at
		// topMargin 58.
		PCustomLayout.LayoutParams params = (PCustomLayout.LayoutParams) view.getLayoutParams();
		int prevTopMargins = 0;
		int prevLeftMargins = 0;
		if (i > 0 && prevView != null) {
			PCustomLayout.LayoutParams prev = (PCustomLayout.LayoutParams) prevView.getLayoutParams();
			prevTopMargins = prev.height + prev.topMargin;
			prevLeftMargins = prev.width + prev.leftMargin;
		}
		if (isVertical) {
			params.topMargin = prevTopMargins + childMargins;
		} else {
			params.leftMargin = prevLeftMargins + childMargins;
		}
		view.setLayoutParams(params);
	}

}
