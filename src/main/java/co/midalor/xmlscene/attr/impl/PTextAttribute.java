package co.midalor.xmlscene.attr.impl;

import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;

/**
 * text="key": the localized string of the key (the key itself if it has none).
 */
public class PTextAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result == null || result.view == null || getValue() == null) {
			return;
		}
		TextView textView = result.view instanceof TextView ? (TextView) result.view
				: result.view instanceof ITextViewContainer ? ((ITextViewContainer) result.view).getTextView() : null;
		if (textView != null) {
			setText(textView, localize(result, getValue()));
		}
	}

	protected void setText(TextView textView, CharSequence text) {
		textView.setText(text);
	}

	static CharSequence localize(BuildingResult result, String key) {
		IAssetsContext assetsContext = result.builder != null ? result.builder.getAssetsContext() : null;
		CharSequence text = assetsContext != null ? assetsContext.getString(result.view.getContext(), key) : null;
		return text != null ? text : key;
	}
}
