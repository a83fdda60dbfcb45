package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;

/**
 * presentationDuration="ms": how long the welcome-back toast stays.
 */
public class PresentationDurationAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof WelcomeBackToastWidget) {
			try {
				((WelcomeBackToastWidget) builder).setPresentationDuration(Float.parseFloat(getValue().trim()));
			} catch (NumberFormatException e) {
				// not a number: keep the default duration
			}
		}
	}
}
