package co.midalor.xmlscene.attr.impl;

import android.widget.TextView;

/**
 * placeholder="key": the localized hint of a text field.
 */
public class PPlaceholderAttribute extends PTextAttribute {

	@Override
	protected void setText(TextView textView, CharSequence text) {
		textView.setHint(text);
	}
}
