package com.valrabex.cssengine.attribute;

import android.graphics.Color;
import android.widget.TextView;

import com.valrabex.cssengine.style.CSSStyle;

/**
 * The text colour ("#rrggbb", "#aarrggbb" or a colour name).
 */
public class CSSColor extends CSSTextAttribute {

    public Integer getColor() {
        try {
            return value == null ? null : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void applyTo(CSSStyle style, TextView textView) {
        Integer color = getColor();
        if (color != null) {
            textView.setTextColor(color);
        }
    }
}
