package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSMeasureParams;

/**
 * The view's distance from its parent's top edge; "center" centres it.
 */
public class CSSTop extends CSSDimensionAttribute {

    @Override
    public void adjustMeasure(View view, CSSMeasureParams param) {
        if (dimension.getUnit() == CSSDimension.Unit.CENTER) {
            param.centerVertical = true;
        } else if (dimension.getUnit() != CSSDimension.Unit.AUTO) {
            param.top = dimension.toPixels(view.getContext(), param.parentHeight);
        }
    }
}
