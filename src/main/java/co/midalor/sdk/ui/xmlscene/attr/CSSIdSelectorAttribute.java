package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * id="name": the view's XML id, and its CSS selector "#name".
 */
public class CSSIdSelectorAttribute extends PIdAttribute {

	@Override
	public void apply(BuildingResult result) {
		super.apply(result);
		if (result != null && result.view != null && getValue() != null) {
			CSSSelectors.add(result.view, "#" + getValue().trim());
		}
	}
}
