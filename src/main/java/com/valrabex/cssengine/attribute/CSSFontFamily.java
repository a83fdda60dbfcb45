package com.valrabex.cssengine.attribute;

import android.graphics.Typeface;
import android.widget.TextView;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * The font, by the name the assets context knows it under; quotes are dropped.
 */
public class CSSFontFamily extends CSSTextAttribute {

    @Override
    protected void applyTo(CSSStyle style, TextView textView) {
        String name = value.replace("\"", "").replace("'", "").trim();
        Typeface current = textView.getTypeface();
        int typefaceStyle = current == null ? Typeface.NORMAL : current.getStyle();
        Typeface typeface = CSSEngine.assetsContext().getFont(textView.getContext(), name, typefaceStyle);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
