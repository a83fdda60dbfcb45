/*
 * Stand-in for the Facebook SDK's game request content, not project code.
 */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final String title;
    private final List<String> recipients;
    private final List<String> suggestions;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        recipients = b.recipients;
        suggestions = b.suggestions;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public static final class Builder {
        private String message;
        private String title;
        private List<String> recipients;
        private List<String> suggestions;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
