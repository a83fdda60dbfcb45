/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  attachments uploaded for a help request; the desk keeps each file's bytes under a token.
 */
package zendesk.support;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadProvider {
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public void uploadAttachment(String fileName, File file, String mimeType, ZendeskCallback<UploadResponse> callback) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String token = UUID.randomUUID().toString();
            uploads.put(token, bytes);
            callback.onSuccess(new UploadResponse(token));
        } catch (Exception e) {
            callback.onError(new ErrorResponse(400, "unreadable file " + fileName, String.valueOf(e)));
        }
    }

    public void deleteAttachment(String token, ZendeskCallback<Void> callback) {
        uploads.remove(token);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public boolean holds(String token) {
        return uploads.containsKey(token);
    }
}
