/*
 * Strings the push path together in one Robolectric run: MainActivity, then onMessageReceived with
 * a Bundle of title, body and voice_url, then the posted notification, its full-screen intent and
 * the call screen that intent starts. It prints the WebView's loaded URL and the screen's three
 * texts. main() runs it through JUnitCore, so the Robolectric runner still builds the Android
 * environment around it.
 */
package com.ralvator.edukit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): Robolectric is the app's host here, and this class does the
 * host's part. It launches MainActivity, sends it to the background, delivers one push data
 * message to MyFirebaseMessagingService and opens the call notification's full-screen intent.
 * Not one of the tests: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        // Each failure's trace goes to stderr, and the exit status is 0 only when the run passed,
        // so a shell can tell the outcome.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = main.get().findViewById(R.id.webView);
        System.out.println("Portal: " + shadowOf(webView).getLastLoadedUrl());

        // Pausing and stopping takes the app out of the front; the service posts no call while
        // MainActivity is in front.
        main.pause().stop();
        Bundle data = new Bundle();
        data.putString("title", "রহিমের হাজিরা");
        data.putString("body", "রহিম আজ স্কুলে উপস্থিত");
        data.putString("voice_url", "https://school-portal.example/voice/1.mp3");
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the call; the saved Intent of its full-screen PendingIntent
        // carries the extras the call screen reads.
        Notification call = shadowOf(nm).getAllNotifications().get(0);
        Intent fullScreen = shadowOf(call.fullScreenIntent).getSavedIntent();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup().get();
        System.out.println("Call screen:");
        for (int id : new int[]{R.id.callStatus, R.id.callerName, R.id.callBody}) {
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
    }
}
