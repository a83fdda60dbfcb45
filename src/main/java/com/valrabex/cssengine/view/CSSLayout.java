package com.valrabex.cssengine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * Places each child at its left and top margins with its own size; the child's CSS style (kept in
 * its layout params) may change size and place against this layout's size. A wrapping layout is
 * as large as its children reach.
 */
public class CSSLayout extends ViewGroup {
    private CSSStyle cssStyle;

    public CSSLayout(Context context) {
        super(context);
    }

    public CSSLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CSSStyle getCssStyle() {
        return cssStyle;
    }

    public void setCssStyle(CSSStyle cssStyle) {
        this.cssStyle = cssStyle;
    }

    /** Lets a subclass resolve sizes it keeps in its own terms, before the CSS style. */
    protected void onResolveChildParams(View child, LayoutParams params, CSSMeasureParams measureParams) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            CSSMeasureParams mp = new CSSMeasureParams(width, height, params.width, params.height,
                    params.leftMargin, params.topMargin);
            onResolveChildParams(child, params, mp);
            if (params.getStyle() != null) {
                params.getStyle().adjustMeasure(child, mp);
            }
            child.measure(childSpec(mp.width, width - mp.left, widthMode),
                    childSpec(mp.height, height - mp.top, heightMode));
            if (mp.centerHorizontal) {
                mp.left = (width - child.getMeasuredWidth()) / 2;
            }
            if (mp.centerVertical) {
                mp.top = (height - child.getMeasuredHeight()) / 2;
            }
            params.layoutLeft = mp.left;
            params.layoutTop = mp.top;
            right = Math.max(right, mp.left + child.getMeasuredWidth());
            bottom = Math.max(bottom, mp.top + child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(right, widthMeasureSpec), resolveSize(bottom, heightMeasureSpec));
    }

    private static int childSpec(int size, int available, int parentMode) {
        available = Math.max(0, available);
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (parentMode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(available,
                size == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            child.layout(params.layoutLeft, params.layoutTop, params.layoutLeft + child.getMeasuredWidth(),
                    params.layoutTop + child.getMeasuredHeight());
            if (params.getStyle() != null) {
                params.getStyle().adjustLayout(child);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        private CSSStyle style;
        int layoutLeft;
        int layoutTop;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                style = ((LayoutParams) source).style;
            }
        }

        public CSSStyle getStyle() {
            return style;
        }

        public void setStyle(CSSStyle style) {
            this.style = style;
        }
    }
}
