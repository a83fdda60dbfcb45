/*
 * Stand-in for New Relic's trace record, not project code: no tracing here, so it carries nothing.
 */
package com.newrelic.agent.android.tracing;

public class Trace {
}
