package com.valrabex.cssengine.attribute;

import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.dimension.CSSMeasureParams;

public class CSSHeight extends CSSDimensionAttribute {

    @Override
    public void adjustMeasure(View view, CSSMeasureParams param) {
        param.height = dimension.getUnit() == CSSDimension.Unit.AUTO ? ViewGroup.LayoutParams.WRAP_CONTENT
                : dimension.toPixels(view.getContext(), param.parentHeight);
    }

    @Override
    protected void applyOutsideCSSLayout(View view, ViewGroup.LayoutParams params) {
        params.height = layoutSize(view, params.height);
        view.setLayoutParams(params);
    }
}
