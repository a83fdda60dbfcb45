/*
 * Stand-in for the Zendesk Support SDK 5.x (not served):  the answer of an SDK call.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse errorResponse);
}
