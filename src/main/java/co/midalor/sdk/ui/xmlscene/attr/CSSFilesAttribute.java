package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.sdk.R;
import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * cssFiles="a.css b.css": the style sheets the scene context loads for the scene.
 */
public class CSSFilesAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result != null && result.view != null && getValue() != null) {
			result.view.setTag(R.id.css_attribute, getValue().trim());
		}
	}
}
