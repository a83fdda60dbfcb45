/*
 * Resumes a deferred dispatch when the tracker finishes: on completion it registers itself with
 * the dispatcher's tracker, then reruns startTask with the saved context and provider.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

final class DispatchCallback implements TrackerListener {
    private ReadyCallback readyCallback;
    private ActionDispatcher.ResultProvider provider;
    private AdContext adContext;

    DispatchCallback(ReadyCallback readyCallback, AdContext adContext, ActionDispatcher.ResultProvider provider) {
        this.readyCallback = readyCallback;
        this.adContext = adContext;
        this.provider = provider;
    }

    @Override
    public final void onComplete() {
        ActionDispatcher.trackerOf(this.readyCallback.dispatcher).register(this);
        ActionDispatcher.startTaskOf(this.readyCallback.dispatcher, this.adContext, this.provider);
    }
}
