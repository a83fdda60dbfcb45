package com.valrabex.cssengine.attribute;

import android.view.Gravity;
import android.widget.TextView;

import com.valrabex.cssengine.style.CSSStyle;

/**
 * left, center or right; the text stays centred vertically.
 */
public class CSSTextAlign extends CSSTextAttribute {

    @Override
    protected void applyTo(CSSStyle style, TextView textView) {
        String v = value.toLowerCase();
        int horizontal = "center".equals(v) ? Gravity.CENTER_HORIZONTAL
                : "right".equals(v) ? Gravity.RIGHT : Gravity.LEFT;
        textView.setGravity(horizontal | Gravity.CENTER_VERTICAL);
    }
}
