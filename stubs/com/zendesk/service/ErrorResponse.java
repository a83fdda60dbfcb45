/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  a failed SDK call: HTTP-like status, reason, body.
 */
package com.zendesk.service;

public class ErrorResponse {
    private final int status;
    private final String reason;
    private final String responseBody;

    public ErrorResponse(int status, String reason, String responseBody) {
        this.status = status;
        this.reason = reason;
        this.responseBody = responseBody;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
