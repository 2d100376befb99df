// Stand-in for the push service's message receiver (Firebase Cloud Messaging), which can't be had
// here: a plain Service whose callbacks do nothing of their own; the app overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    /**
     * Only tests call it; nothing delivers pushes here.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
