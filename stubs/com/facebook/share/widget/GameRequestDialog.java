/*
 * Stand-in for the Facebook SDK's game request dialog, not project code: with no Facebook app or
 * session on this machine the dialog can show only for a signed-in user; a shown request is sent to
 * its recipients at once.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public boolean canShow(GameRequestContent content) {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void show(GameRequestContent content) {
        if (callback == null) return;
        List<String> recipients = content.getRecipients() == null ? new ArrayList<String>() : content.getRecipients();
        callback.onSuccess(new Result(UUID.randomUUID().toString(), recipients));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
