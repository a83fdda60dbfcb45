package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.ImageView;

/**
 * &lt;image&gt;: an ImageView showing its image whole.
 */
public class PImageViewBuilder extends AbsPViewBuilder<ImageView> {

	@Override
	protected ImageView createNewView(Context context) {
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return view;
	}
}
