package com.valrabex.cssengine.attribute;

import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

import java.lang.reflect.Method;

/**
 * Base of the text properties: they style a TextView, or the TextView a container shows its text
 * in (a view with a public getTextView()).
 */
public abstract class CSSTextAttribute implements ICSSAttribute {
    protected String value;

    public void setupValue(String value) {
        this.value = value == null ? null : value.trim();
    }

    public String getValue() {
        return value;
    }

    public void applyTo(CSSStyle style, View view) {
        TextView textView = getTextView(view);
        if (textView != null && value != null) {
            applyTo(style, textView);
        }
    }

    protected abstract void applyTo(CSSStyle style, TextView textView);

    public void adjustMeasure(View view, CSSMeasureParams param) {
    }

    public void adjustLayout(View view, CSSStyle style) {
    }

    public void override(ICSSAttribute toOverride) {
        if (value != null) {
            ((CSSTextAttribute) toOverride).value = value;
        }
    }

    public ICSSAttribute clone() {
        try {
            CSSTextAttribute clone = getClass().newInstance();
            clone.value = value;
            return clone;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TextView getTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        try {
            Method method = view.getClass().getMethod("getTextView");
            Object textView = method.invoke(view);
            return textView instanceof TextView ? (TextView) textView : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
