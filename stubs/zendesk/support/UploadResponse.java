/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the token of an uploaded attachment.
 */
package zendesk.support;

public class UploadResponse {
    private final String token;

    UploadResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
