/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  a help request the desk keeps, with who sent it.
 */
package zendesk.support;

import zendesk.core.Identity;

public class Request {
    private final String id;
    private final CreateRequest request;
    private final Identity requester;

    Request(String id, CreateRequest request, Identity requester) {
        this.id = id;
        this.request = request;
        this.requester = requester;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return request.getSubject();
    }

    public String getDescription() {
        return request.getDescription();
    }

    public CreateRequest getCreateRequest() {
        return request;
    }

    public Identity getRequester() {
        return requester;
    }
}
