package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.EditText;

/**
 * &lt;textfield&gt;: a one-line EditText.
 */
public class PTextFieldBuilder extends AbsPViewBuilder<EditText> {

	@Override
	protected EditText createNewView(Context context) {
		EditText view = new EditText(context);
		view.setSingleLine(true);
		return view;
	}
}
