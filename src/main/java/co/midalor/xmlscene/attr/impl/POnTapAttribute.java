package co.midalor.xmlscene.attr.impl;

import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.view.BuildingResult;

/**
 * onTap="name": a tap calls the listener registered under that name, looked up at tap time, so a
 * listener registered after the build is found too.
 */
public class POnTapAttribute extends AbsPAttribute {

	@Override
	public void apply(BuildingResult result) {
		if (result == null || result.view == null || result.builder == null) {
			return;
		}
		final IOnTapListenerProvider provider = result.builder.getOnTapListenerProvider();
		final String name = getValue();
		result.view.setClickable(true);
		result.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View.OnClickListener listener = provider != null ? provider.getListenerByName(name) : null;
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
