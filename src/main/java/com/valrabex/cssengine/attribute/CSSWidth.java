package com.valrabex.cssengine.attribute;

import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.dimension.CSSMeasureParams;

public class CSSWidth extends CSSDimensionAttribute {

    @Override
    public void adjustMeasure(View view, CSSMeasureParams param) {
        param.width = dimension.getUnit() == CSSDimension.Unit.AUTO ? ViewGroup.LayoutParams.WRAP_CONTENT
                : dimension.toPixels(view.getContext(), param.parentWidth);
    }

    @Override
    protected void applyOutsideCSSLayout(View view, ViewGroup.LayoutParams params) {
        params.width = layoutSize(view, params.width);
        view.setLayoutParams(params);
    }
}
