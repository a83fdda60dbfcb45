package co.midalor.xmlscene.view.impl;

import android.content.Context;

/**
 * &lt;view&gt;: a container placing its children by position (see PCustomLayout) or by the
 * layout attribute.
 */
public class PRelativeLayoutBuilder extends AbsPViewBuilder<PCustomLayout> {

	@Override
	protected PCustomLayout createNewView(Context context) {
		return new PCustomLayout(context);
	}
}
