package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * &lt;welcome-back-toast-widget&gt;: shown when built, hidden after presentationDuration
 * milliseconds.
 */
public class WelcomeBackToastWidget extends AbsPWidgetBuilder {

	private float presentationDuration = 3000;

	public void setPresentationDuration(float presentationDuration) {
		this.presentationDuration = presentationDuration;
	}

	@Override
	public void onChildrenBuilt(BuildingResult result) {
		super.onChildrenBuilt(result);
		final View view = result.view;
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		}, (long) presentationDuration);
	}
}
