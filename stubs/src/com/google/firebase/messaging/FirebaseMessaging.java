// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging: served, but it cannot
// start without the app's Firebase project configuration, which the project lacks); only what the app calls:
// getInstance() and getToken().
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * The registration token comes from the Firebase Cloud Messaging servers, which this build has no client
 * for. getToken() therefore ends the way the real client does when the messaging service cannot be
 * reached: a failed task whose exception is IOException("SERVICE_NOT_AVAILABLE").
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // This task is already finished when it is returned, while the real token task stays
        // pending until the service answers.
        return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
