// Stand-in for the push service's client (Firebase Cloud Messaging), which can't be had here:
// hands out a token made at random on the first call, the same on every later one.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        // Already complete here; the real Task completes later.
        return Tasks.forResult(token);
    }
}
