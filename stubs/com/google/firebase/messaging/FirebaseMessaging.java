// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, not served by
// Maven Central): no messaging service is reached, so a token request fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IllegalStateException("Firebase messaging is not available"));
    }
}
