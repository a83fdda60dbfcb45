package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

/**
 * A scene of the pack shown as a dialog: its own XML and CSS go into the content view of the frame
 * the subclass builds, and dismissing it closes it as done rather than canceled.
 */
public abstract class BigFishDialogScene extends RaveSceneContext {

	/**
	 * Told when an alert of a scene closes; true when the user chose its negative button or
	 * canceled it.
	 */
	public interface DismissHandler {
		public void onDismiss(boolean didUserTapNegative);
	}

	public BigFishDialogScene(Activity activity) {
		super(activity);
	}

	protected abstract String getXmlResourceFileName();

	protected abstract String getCSSResourceFileName();

	public abstract void onSceneViewCreated(ViewGroup content);

	protected void onSetupContentView(ViewGroup content) {
		loadSceneXML(getXmlResourceFileName(), content);
		applyCSS(getCSSResourceFileName(), content);
	}

	public void dismiss() {
		finish(false);
	}
}
