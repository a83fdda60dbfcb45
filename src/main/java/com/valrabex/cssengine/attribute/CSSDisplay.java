package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * display: none hides the view and frees its place; visibility: hidden only hides it. Any other
 * value shows it.
 */
public class CSSDisplay implements ICSSAttribute {
    private String value;

    public void setupValue(String value) {
        this.value = value == null ? null : value.trim().toLowerCase();
    }

    public String getValue() {
        return value;
    }

    public void applyTo(CSSStyle style, View view) {
        if (value == null) {
            return;
        }
        if ("none".equals(value)) {
            view.setVisibility(View.GONE);
        } else if ("hidden".equals(value)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void adjustMeasure(View view, CSSMeasureParams param) {
    }

    public void adjustLayout(View view, CSSStyle style) {
    }

    public void override(ICSSAttribute toOverride) {
        if (value != null) {
            ((CSSDisplay) toOverride).value = value;
        }
    }

    public ICSSAttribute clone() {
        CSSDisplay clone = new CSSDisplay();
        clone.value = value;
        return clone;
    }
}
