package com.valrabex.cssengine.attribute;

import android.util.TypedValue;
import android.widget.TextView;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * The text size in CSS units, scaled like the other lengths and by CSSEngine.textScaleHeight.
 */
public class CSSFontSize extends CSSTextAttribute {

    @Override
    protected void applyTo(CSSStyle style, TextView textView) {
        CSSDimension size = CSSDimension.parse(value);
        if (size.getUnit() != CSSDimension.Unit.UNITS) {
            return;
        }
        float pixels = size.getValue() * CSSEngine.getScale(textView.getContext()) * CSSEngine.textScaleHeight;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }
}
