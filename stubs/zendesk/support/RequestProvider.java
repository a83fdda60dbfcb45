/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  creates help requests and keeps them. A request needs an identity, a
 * subject and a description (else 400); a ticket field without an id or an attachment token the
 * desk does not hold is refused as unprocessable (422); a field may be empty.
 */
package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zendesk.core.Zendesk;

public class RequestProvider {
    private final UploadProvider uploads;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    RequestProvider(UploadProvider uploads) {
        this.uploads = uploads;
    }

    public void createRequest(CreateRequest request, ZendeskCallback<Request> callback) {
        if (Zendesk.INSTANCE.getIdentity() == null || isEmpty(request.getSubject()) || isEmpty(request.getDescription())) {
            callback.onError(new ErrorResponse(400, "Bad Request", "identity, subject and description are required"));
            return;
        }
        for (CustomField field : request.getCustomFields()) {
            if (field.getId() == null) {
                callback.onError(new ErrorResponse(422, "Unprocessable Entity", "invalid custom field " + field.getId()));
                return;
            }
        }
        for (String token : request.getAttachments()) {
            if (!uploads.holds(token)) {
                callback.onError(new ErrorResponse(422, "Unprocessable Entity", "unknown attachment " + token));
                return;
            }
        }
        Request created = new Request(String.valueOf(requests.size() + 1), request, Zendesk.INSTANCE.getIdentity());
        requests.add(created);
        callback.onSuccess(created);
    }

    public List<Request> getRequests() {
        return requests;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
