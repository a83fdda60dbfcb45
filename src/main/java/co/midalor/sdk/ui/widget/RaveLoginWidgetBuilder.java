package co.midalor.sdk.ui.widget;

import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

/**
 * Base of the sign-in widgets: the tap "login" inside the widget signs in with its connect plugin.
 */
public abstract class RaveLoginWidgetBuilder extends AbsPWidgetBuilder {

	private static final String TAG = RaveLoginWidgetBuilder.class.getSimpleName();

	protected RaveLoginWidgetBuilder(final String pluginKeyName) {
		addOnTapListener("login", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					MidaLor.loginWith(pluginKeyName, new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException error) {
							if (error != null) {
								RaveLog.e(TAG, "Sign in with " + pluginKeyName + " failed", error);
							}
						}
					});
				} catch (RaveAlreadyAuthenticatedException e) {
					RaveLog.e(TAG, "Sign in with " + pluginKeyName + " failed", e);
				}
			}
		});
	}
}
