/*
 * Deferred one-shot task: when run, it removes itself from the host's callback collection, then
 * hands its stored payload and listener to the host's handler.
 */
package com.ironsource.adqualitysdk.sdk.dispatch;

final class ActionCallback implements Callback {
    private ActionHost$5$1 outer;
    private Listener callback;
    private Payload value;

    ActionCallback(ActionHost$5$1 outer, Payload value, Listener callback) {
        this.value = value;
        this.callback = callback;
        this.outer = outer;
    }

    @Override
    public final void run() {
        ActionHost.access$30500(this.outer.this$1.this$0).getCallbacks().remove(this);
        ActionHost.access$30600(this.outer.this$1.this$0, this.value, this.callback);
    }
}
