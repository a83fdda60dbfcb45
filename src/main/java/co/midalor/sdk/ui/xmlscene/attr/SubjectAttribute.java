package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.impl.AbsPAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;

/**
 * subject="key": the subject of the email a recommend widget writes.
 */
public class SubjectAttribute extends AbsPAttribute {

	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		if (builder instanceof EmailRecommendWidget) {
			((EmailRecommendWidget) builder).setSubject(getValue());
		}
	}
}
