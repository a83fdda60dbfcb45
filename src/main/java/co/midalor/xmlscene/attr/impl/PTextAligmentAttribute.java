package co.midalor.xmlscene.attr.impl;

import android.view.Gravity;
import android.widget.TextView;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;

/**
 * textAlignment="Left|Center|Right" of a label, a button or a container's text.
 */
public class PTextAligmentAttribute extends AbsPAttribute {

	public enum Alignment {
		Left("Left", Gravity.LEFT),
		Center("Center", Gravity.CENTER_HORIZONTAL),
		Right("Right", Gravity.RIGHT);

		public final String alignmentStrName;
		private final int gravity;

		Alignment(String alignmentStrName, int gravity) {
			this.alignmentStrName = alignmentStrName;
			this.gravity = gravity;
		}

		/** The alignment of that name, in any case; Left for an unknown one. */
		public static Alignment fromName(String name) {
			for (Alignment alignment : values()) {
				if (alignment.alignmentStrName.equalsIgnoreCase(name)) {
					return alignment;
				}
			}
			return Left;
		}

		public void applyTo(TextView textView) {
			textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
		}
	}

	@Override
	public void apply(BuildingResult result) {
		if (result == null || result.view == null) {
			return;
		}
		TextView textView = result.view instanceof TextView ? (TextView) result.view
				: result.view instanceof ITextViewContainer ? ((ITextViewContainer) result.view).getTextView() : null;
		if (textView != null) {
			Alignment.fromName(getValue()).applyTo(textView);
		}
	}
}
