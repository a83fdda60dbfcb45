package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * animationDuration="ms": how long one turn of a progress animation lasts. Applied before the
 * image attribute, which makes the frames.
 */
public class AnimationDurationAttribute extends AbsPAttribute implements IXMLScenePrioritizedAttribute {

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.High;
	}

	@Override
	public void apply(BuildingResult result) {
		if (result != null && result.view instanceof PProgressBar) {
			try {
				((PProgressBar) result.view).setAnimationDuration(Float.parseFloat(getValue().trim()));
			} catch (NumberFormatException e) {
				// not a number: keep the default duration
			}
		}
	}
}
