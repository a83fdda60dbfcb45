package com.valrabex.cssengine;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * One CSS property. applyTo runs when the style is applied to a view; adjustMeasure and
 * adjustLayout run while a CSSLayout measures and lays out the view.
 */
public interface ICSSAttribute {

    void setupValue(String value);

    String getValue();

    void applyTo(CSSStyle style, View view);

    void adjustMeasure(View view, CSSMeasureParams param);

    void adjustLayout(View view, CSSStyle style);

    /** Copies the values set in this attribute onto toOverride, an attribute of the same class. */
    void override(ICSSAttribute toOverride);

    ICSSAttribute clone();
}
