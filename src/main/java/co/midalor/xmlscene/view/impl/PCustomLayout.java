package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.ui.LayoutChangeManager;

import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.view.CSSLayout;

/**
 * The container of scenes: children sit at their left and top margins, sized by the XML size
 * attribute (percentages and '@' sizes against this layout) and then by CSS.
 */
public class PCustomLayout extends CSSLayout {

	private final LayoutChangeManager layoutChangeManager = new LayoutChangeManager();

	public PCustomLayout(Context context) {
		super(context);
	}

	public PCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onResolveChildParams(View child, CSSLayout.LayoutParams params, CSSMeasureParams measureParams) {
		if (params instanceof LayoutParams) {
			LayoutParams p = (LayoutParams) params;
			if (p.widthDimension != null) {
				measureParams.width = p.widthDimension.toPixels(getContext(), measureParams.parentWidth);
			}
			if (p.heightDimension != null) {
				measureParams.height = p.heightDimension.toPixels(getContext(), measureParams.parentHeight);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutChangeManager.onLayout(this, changed, l, t, r, b);
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends CSSLayout.LayoutParams {
		/** A size relative to this layout, resolved when it measures; null for a fixed size. */
		public PDimension widthDimension;
		public PDimension heightDimension;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams) {
				widthDimension = ((LayoutParams) source).widthDimension;
				heightDimension = ((LayoutParams) source).heightDimension;
			}
		}
	}
}
