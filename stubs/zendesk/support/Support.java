/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the Support SDK, started on the core; no providers before that.
 */
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore providerStore;

    public void init(Zendesk zendesk) {
        if (zendesk.isInitialized() && providerStore == null) {
            providerStore = new ProviderStore();
        }
    }

    public ProviderStore provider() {
        return providerStore;
    }
}
