package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.Pair;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * size="width,height" (each a length, a percentage or an '@' size, e.g. "{100%,40}"), or
 * "fullscreen"/"full" for the parent's whole size.
 */
public class PSizeAttribute extends AbsPAttribute implements IXMLScenePrioritizedAttribute {

	private PSizeDimension width;
	private PSizeDimension height;

	@Override
	public void setupValue(String value) {
		super.setupValue(value);
		if (value == null) {
			return;
		}
		if (AttrUtil.isFullScreenValue(value) || AttrUtil.isFullValue(value)) {
			width = new PSizeDimension(PDimension.DimensionType.WIDTH, -1);
			height = new PSizeDimension(PDimension.DimensionType.HEIGHT, -1);
			return;
		}
		Pair<String, String> pair = AttrUtil.parseStringPairInBraces(value);
		if (pair != null) {
			width = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.WIDTH, pair.first));
			height = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT, pair.second));
		}
	}

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.High;
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (width != null) {
			builder.setWidth(width);
			builder.setHeight(height);
		}
	}

	public PSizeDimension getWidth() {
		return width;
	}

	public PSizeDimension getHeight() {
		return height;
	}
}
