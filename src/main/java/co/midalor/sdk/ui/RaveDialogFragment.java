/*
 * Base dialog fragment that forwards scene XML loading, view lookup, CSS styling, tap listeners
 * and localized strings to a RaveSceneContext, and keeps a tracing object set through
 * _nr_setTrace. The constructor builds a context while getActivity() is still null; onAttach
 * replaces it with one for the attaching activity, so the helpers are meant for use after attach.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public abstract class RaveDialogFragment extends DialogFragment implements TraceFieldInterface {

	public Trace _nr_trace;

	// Private Member Variables
	private RaveSceneContext sceneContext;

	// Public Constructor and Override Methods
	public RaveDialogFragment() {
		sceneContext = new RaveSceneContext(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces the context built in the constructor with one tied to the real activity.
		sceneContext = new RaveSceneContext(activity);
	}

	protected void loadSceneXML(String xmlFileName, ViewGroup root) {
		sceneContext.loadSceneXML(xmlFileName, root);
	}

	protected View findViewByXMLId(String strXMLId) {
		return sceneContext.findViewByXMLId(strXMLId);
	}

	protected void applyCSS(String strCSSId, ViewGroup root) {
		sceneContext.applyCSS(strCSSId, root);
	}

	protected void addOnTapListener(String strXMLId, View.OnClickListener onClickListener) {
		sceneContext.addOnTapListener(strXMLId, onClickListener);
	}

	protected CharSequence getLocalizedString(String stringId) {
		return sceneContext.getLocalizedString(stringId);
	}

	@Override
	public void _nr_setTrace(Trace trace) {
		try {
			_nr_trace = trace;
		} catch (Exception e) {
		}
	}
}
