package co.midalor.xmlscene.view;

import android.widget.TextView;

/**
 * A view that shows its text in a TextView it holds.
 */
public interface ITextViewContainer {

	TextView getTextView();
}
