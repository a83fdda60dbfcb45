package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSMeasureParams;

/**
 * The view's distance from its parent's left edge; "center" centres it.
 */
public class CSSLeft extends CSSDimensionAttribute {

    @Override
    public void adjustMeasure(View view, CSSMeasureParams param) {
        if (dimension.getUnit() == CSSDimension.Unit.CENTER) {
            param.centerHorizontal = true;
        } else if (dimension.getUnit() != CSSDimension.Unit.AUTO) {
            param.left = dimension.toPixels(view.getContext(), param.parentWidth);
        }
    }
}
