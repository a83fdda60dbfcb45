package co.midalor.xmlscene;

import android.view.View;

import java.io.Serializable;

/**
 * Resolves the tap names written in scene XML to click listeners.
 */
public interface IOnTapListenerProvider extends Serializable {

	View.OnClickListener getListenerByName(String name);
}
