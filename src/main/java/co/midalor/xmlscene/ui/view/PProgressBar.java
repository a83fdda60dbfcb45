package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * An indeterminate progress bar whose frame animation lasts animationDuration milliseconds.
 */
public class PProgressBar extends ProgressBar {

	private float animationDuration = 2000;

	public PProgressBar(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public float getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(float animationDuration) {
		this.animationDuration = animationDuration;
	}
}
