/*
 * An Activity subclass bound to a scene context: startActivityForResult is forwarded to that
 * context, and onStart and onStop also report to the tracing agent's application state monitor.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import co.midalor.sdk.RaveSceneContext;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.tracing.Trace;

public class SceneContextProxyActivity extends Activity implements TraceFieldInterface {
    private RaveSceneContext sceneContext;

    public SceneContextProxyActivity(RaveSceneContext sceneContext) {
        this.sceneContext = sceneContext;
    }
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
        sceneContext.startActivityForResult(intent, requestCode);
	}

    /**
     * Holds the trace handed in through _nr_setTrace.
     */
    public Trace _nr_trace;


    @Override

    public void _nr_setTrace(Trace trace) {

        _nr_trace = trace;

    }

    @Override
    protected void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
