// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, which cannot start
// without the app's Firebase project configuration); only what the app calls: getFrom(), getData(),
// getNotification() with getTitle()/getBody().
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message delivered as the extras of a com.google.firebase.MESSAGING_EVENT intent. The sender is under
 * "from"; the notification payload under "gcm.notification.title"/"gcm.notification.body" (or the short
 * "gcm.n." prefix); every other string extra that is not a reserved key ("from", "message_type",
 * "collapse_key", "google.*", "gcm.*") is a data entry.
 */
public class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.equals("message_type")
                        && !key.equals("collapse_key") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** Null when the message carries no notification payload. */
    public Notification getNotification() {
        String title = param("title");
        String body = param("body");
        // A title or body alone is enough to give a Notification here, while the real class
        // returns one only when the bundle's gcm.n.e enable flag is "1".
        return title == null && body == null ? null : new Notification(title, body);
    }

    private String param(String name) {
        String value = bundle.getString("gcm.n." + name);
        return value != null ? value : bundle.getString("gcm.notification." + name);
    }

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
