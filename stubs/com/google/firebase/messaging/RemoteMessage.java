/*
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage), not
 * project code: a data message, built with its Builder.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Data messages carry no notification part. */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }

    public static class Builder {
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
