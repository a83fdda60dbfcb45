package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * &lt;label&gt;: a TextView, left aligned unless its textAlignment says otherwise.
 */
public class PLabelViewBuilder extends AbsPViewBuilder<TextView> {

	@Override
	protected TextView createNewView(Context context) {
		return new TextView(context);
	}

	@Override
	public TextView createView(Context context) {
		TextView view = super.createView(context);
		PTextAligmentAttribute.Alignment.fromName(getDefaultAlignmentStrName()).applyTo(view);
		if (XMLSceneUtils.textViewMode == XMLSceneUtils.TextViewMode.NOPADDING) {
			view.setIncludeFontPadding(false);
		}
		return view;
	}

	protected String getDefaultAlignmentStrName() {
		return PTextAligmentAttribute.Alignment.Left.alignmentStrName;
	}
}
