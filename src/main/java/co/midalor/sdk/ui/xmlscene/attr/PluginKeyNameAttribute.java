package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;

/**
 * pluginKeyName="Facebook": the connect plugin a connect widget works with.
 */
public class PluginKeyNameAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof RaveConnectWidget) {
			((RaveConnectWidget) builder).setPluginKeyName(getValue());
		}
	}
}
