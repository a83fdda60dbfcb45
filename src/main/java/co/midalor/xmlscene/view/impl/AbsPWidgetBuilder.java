package co.midalor.xmlscene.view.impl;

import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.view.BuildingResult;

import java.util.HashMap;

/**
 * Base of the widgets: a container element with its own tap listeners, which the taps of its
 * children find before the scene's.
 */
public abstract class AbsPWidgetBuilder extends PRelativeLayoutBuilder {

	private final HashMap<String, View.OnClickListener> tapListeners = new HashMap<String, View.OnClickListener>();

	private IOnTapListenerProvider outerProvider;

	private final IOnTapListenerProvider provider = new IOnTapListenerProvider() {

		private static final long serialVersionUID = -2907423431950398421L;

		@Override
		public View.OnClickListener getListenerByName(String name) {
			View.OnClickListener listener = tapListeners.get(name);
			if (listener == null && outerProvider != null) {
				listener = outerProvider.getListenerByName(name);
			}
			return listener;
		}
	};

	public void addOnTapListener(String name, View.OnClickListener listener) {
		tapListeners.put(name, listener);
	}

	@Override
	public IOnTapListenerProvider getOnTapListenerProvider() {
		return provider;
	}

	@Override
	public void setOnTapListenerProvider(IOnTapListenerProvider provider) {
		this.outerProvider = provider;
	}

	public BuildingResult getBuildingResultResult() {
		return getBuildingResult();
	}
}
