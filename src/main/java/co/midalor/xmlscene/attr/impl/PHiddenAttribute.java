package co.midalor.xmlscene.attr.impl;

import android.view.View;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * hidden="yes": the view starts gone.
 */
public class PHiddenAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result != null && result.view != null && AttrUtil.parseBoolean(getValue())) {
			result.view.setVisibility(View.GONE);
		}
	}
}
