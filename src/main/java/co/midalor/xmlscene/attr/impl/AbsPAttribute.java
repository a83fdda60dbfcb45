package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * An attribute that keeps its value as written; subclasses act in the steps they need.
 */
public abstract class AbsPAttribute implements IXMLSceneAttribute {

	private String value;

	@Override
	public void setupValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
	}

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
	}

	@Override
	public void apply(BuildingResult result) {
	}
}
