package co.midalor.xmlscene.attr.impl;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * id="name": the view answers to XMLSceneUtils.findXMLViewById(root, "name").
 */
public class PIdAttribute extends AbsPAttribute implements IXMLScenePrioritizedAttribute {

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.High;
	}

	@Override
	public void apply(BuildingResult result) {
		if (result != null && result.view != null) {
			XMLSceneUtils.setIdToView(result.view, getValue());
		}
	}
}
