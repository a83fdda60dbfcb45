package co.midalor.xmlscene.attr.autoresize_mask;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.BuildingResult;

/**
 * Follows the parent's layout: when the parent's size changes, the change is shared out among the
 * flexible parts of the view (margins, width, height) named by the mask.
 */
public class OnAutoresizeLayoutListener {

	private final BuildingResult result;
	private final int mask;
	private int lastWidth = -1;
	private int lastHeight = -1;
	private boolean layoutWasChanged;

	public OnAutoresizeLayoutListener(BuildingResult result, int mask) {
		this.result = result;
		this.mask = mask;
	}

	public void onLayoutChange(View parent, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int width = right - left;
		int height = bottom - top;
		if (lastWidth < 0) {
			// The first layout gives the size the view was designed against.
			lastWidth = width;
			lastHeight = height;
			return;
		}
		int dw = width - lastWidth;
		int dh = height - lastHeight;
		lastWidth = width;
		lastHeight = height;
		if ((dw == 0 && dh == 0) || result.view == null) {
			return;
		}
		ViewGroup.LayoutParams params = result.view.getLayoutParams();
		if (!(params instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}
		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
		int[] x = share(dw, AutoresizingMask.FlexibleLeftMargin, AutoresizingMask.FlexibleWidth, AutoresizingMask.FlexibleRightMargin);
		int[] y = share(dh, AutoresizingMask.FlexibleTopMargin, AutoresizingMask.FlexibleHeight, AutoresizingMask.FlexibleBottomMargin);
		mp.leftMargin += x[0];
		if (mp.width >= 0) {
			mp.width += x[1];
		}
		mp.topMargin += y[0];
		if (mp.height >= 0) {
			mp.height += y[1];
		}
		layoutWasChanged = x[0] != 0 || x[1] != 0 || y[0] != 0 || y[1] != 0;
		if (layoutWasChanged) {
			result.view.setLayoutParams(mp);
		}
	}

	/**
	 * Splits a size change evenly among the flexible parts of one axis; returns the shares of the
	 * leading margin and of the size.
	 */
	private int[] share(int delta, AutoresizingMask lead, AutoresizingMask size, AutoresizingMask trail) {
		int parts = (lead.isSet(mask) ? 1 : 0) + (size.isSet(mask) ? 1 : 0) + (trail.isSet(mask) ? 1 : 0);
		if (parts == 0 || delta == 0) {
			return new int[] {0, 0};
		}
		int part = delta / parts;
		return new int[] {lead.isSet(mask) ? part : 0, size.isSet(mask) ? part : 0};
	}

	public boolean isLayoutWasChanged() {
		boolean changed = layoutWasChanged;
		layoutWasChanged = false;
		return changed;
	}
}
