package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * padding: one value for all sides, two (vertical horizontal) or four (top right bottom left), in
 * CSS units.
 */
public class CSSPadding implements ICSSAttribute {
    private String value;

    public void setupValue(String value) {
        this.value = value == null ? null : value.trim();
    }

    public String getValue() {
        return value;
    }

    public void applyTo(CSSStyle style, View view) {
        if (value == null || value.length() == 0) {
            return;
        }
        String[] parts = value.split("\\s+");
        int[] px = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            px[i] = Math.max(0, CSSDimension.parse(parts[i]).toPixels(view.getContext(), 0));
        }
        int top = px[0];
        int right = px.length > 1 ? px[1] : top;
        int bottom = px.length > 2 ? px[2] : top;
        int left = px.length > 3 ? px[3] : right;
        view.setPadding(left, top, right, bottom);
    }

    public void adjustMeasure(View view, CSSMeasureParams param) {
    }

    public void adjustLayout(View view, CSSStyle style) {
    }

    public void override(ICSSAttribute toOverride) {
        if (value != null) {
            ((CSSPadding) toOverride).value = value;
        }
    }

    public ICSSAttribute clone() {
        CSSPadding clone = new CSSPadding();
        clone.value = value;
        return clone;
    }
}
