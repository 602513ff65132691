/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * written for this project: one push message, read from the extras it was delivered with.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message built from a Bundle: keys "gcm.notification.title" and "gcm.notification.body" make
 * the notification part; every other key not starting with "gcm." or "google." is data.
 */
public class RemoteMessage {

    private static final String NOTIFICATION_TITLE = "gcm.notification.title";
    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Only keys with the "gcm." and "google." prefixes are left out of the data in this
            // stub; the SDK also leaves out keys such as "from", "message_type" and
            // "collapse_key".
            if (key.startsWith("gcm.") || key.startsWith("google.")) continue;
            Object value = bundle.get(key);
            values.put(key, value == null ? null : String.valueOf(value));
        }
        this.data = Collections.unmodifiableMap(values);
        String title = bundle.getString(NOTIFICATION_TITLE);
        String body = bundle.getString(NOTIFICATION_BODY);
        this.notification = title != null || body != null ? new Notification(title, body) : null;
    }

    /** The data payload; empty when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
