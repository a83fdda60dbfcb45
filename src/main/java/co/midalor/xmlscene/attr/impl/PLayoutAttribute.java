package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.layout.LinearViewLayoutStrategy;

/**
 * layout="vertical 8": the container stacks its children with that margin between them.
 */
public class PLayoutAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		builder.setLayoutStrategy(new LinearViewLayoutStrategy(getValue()));
	}
}
