/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the SDK core: the help desk it talks to and the current identity.
 */
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
    }

    public boolean isInitialized() {
        return zendeskUrl != null && !zendeskUrl.isEmpty() && applicationId != null && !applicationId.isEmpty();
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
