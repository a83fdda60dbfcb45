package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;

/**
 * connectedMessage="key": the message a connect widget has for a made connection.
 */
public class ConnectedMessageAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof RaveConnectWidget) {
			((RaveConnectWidget) builder).setConnectedMessage(getValue());
		}
	}
}
