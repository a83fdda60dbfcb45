package co.midalor.xmlscene.view.impl;

import android.content.Context;

import co.midalor.xmlscene.ui.view.PProgressBar;

/**
 * &lt;progress&gt;: an indeterminate progress bar; its image attribute names the frames.
 */
public class PProgressBarBuilder extends AbsPViewBuilder<PProgressBar> {

	@Override
	protected PProgressBar createNewView(Context context) {
		return new PProgressBar(context);
	}
}
