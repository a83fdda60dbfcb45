package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * class="a b": the view's CSS selectors ".a" and ".b".
 */
public class CSSClassSelectorAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result == null || result.view == null || getValue() == null) {
			return;
		}
		for (String name : getValue().trim().split("\\s+")) {
			if (name.length() > 0) {
				CSSSelectors.add(result.view, "." + name);
			}
		}
	}
}
