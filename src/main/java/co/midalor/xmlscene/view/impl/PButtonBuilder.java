/*
 * Builds plain Buttons for scenes, keeping the inherited label behavior but defaulting text
 * alignment to centre.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.Button;

import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;

public class PButtonBuilder extends PLabelViewBuilder {

	@SuppressWarnings("unused")
	protected static final String TAG = "PButtonBuilder";
	
	@Override
	protected Button createNewView(Context context) {
		Button result = new Button(context);
		
		// Turn off animations for Lollipops
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21
			// Clearing the state list animator removes the press elevation animation that API 21
			// adds; the version check is needed because the method does not exist below API 21.
			result.setStateListAnimator(null);
		}
		
		return result;
	}

	@Override
	protected String getDefaultAlignmentStrName() {
		// By default buttons have textAlignment: Center
		return PTextAligmentAttribute.Alignment.Center.alignmentStrName;
	}
}
