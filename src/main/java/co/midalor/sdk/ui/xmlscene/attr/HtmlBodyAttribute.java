package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;

/**
 * htmlBody="key": the HTML body of the email a recommend widget writes.
 */
public class HtmlBodyAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof EmailRecommendWidget) {
			((EmailRecommendWidget) builder).setHtmlBody(getValue());
		}
	}
}
