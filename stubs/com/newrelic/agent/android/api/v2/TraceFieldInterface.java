/*
 * Stand-in for New Relic's trace field interface, not project code: classes the agent traces carry a
 * Trace field set through it.
 */
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
