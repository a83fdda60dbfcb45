package com.valrabex.cssengine.attribute;

import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.view.CSSLayout;

/**
 * Base of the size and position properties: the value is resolved against the parent while a
 * CSSLayout measures the view; a view in another parent gets absolute sizes in its layout params.
 */
public abstract class CSSDimensionAttribute implements ICSSAttribute {
    protected CSSDimension dimension;

    public void setupValue(String value) {
        dimension = CSSDimension.parse(value);
    }

    public String getValue() {
        return String.valueOf(dimension);
    }

    public void applyTo(CSSStyle style, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || params instanceof CSSLayout.LayoutParams || dimension == null) {
            return;
        }
        applyOutsideCSSLayout(view, params);
    }

    protected void applyOutsideCSSLayout(View view, ViewGroup.LayoutParams params) {
    }

    /** The size for plain layout params: 100% fills the parent, other percentages are left alone. */
    protected int layoutSize(View view, int current) {
        switch (dimension.getUnit()) {
            case UNITS:
                return dimension.toPixels(view.getContext(), 0);
            case AUTO:
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            case PERCENT:
                return dimension.getValue() >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : current;
            default:
                return current;
        }
    }

    public void adjustLayout(View view, CSSStyle style) {
    }

    public void override(ICSSAttribute toOverride) {
        if (dimension != null) {
            ((CSSDimensionAttribute) toOverride).dimension = dimension.clone();
        }
    }

    public ICSSAttribute clone() {
        try {
            CSSDimensionAttribute clone = getClass().newInstance();
            clone.dimension = dimension == null ? null : dimension.clone();
            return clone;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract void adjustMeasure(View view, CSSMeasureParams param);
}
