package co.midalor.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * An XML attribute of a scene element. The value is given once, when the scene is parsed; then, on
 * every build, apply(context, builder) and onPreBuildView run before the view exists and
 * apply(result) after it was created.
 */
public interface IXMLSceneAttribute {

	void setupValue(String value);

	void apply(Context context, XMLSceneViewBuilder builder);

	void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder);

	void apply(BuildingResult result);
}
