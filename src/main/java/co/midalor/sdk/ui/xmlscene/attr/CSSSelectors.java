package co.midalor.sdk.ui.xmlscene.attr;

import android.view.View;

/**
 * The CSS selectors of a view live in its tag as one space-separated string ("#id .class").
 */
final class CSSSelectors {

	private CSSSelectors() {
	}

	static void add(View view, String selector) {
		Object tag = view.getTag();
		view.setTag(tag instanceof String && ((String) tag).length() > 0 ? tag + " " + selector : selector);
	}
}
