/*
 * Feeds Bundles to MyFirebaseMessagingService.onMessageReceived and checks what the app posts. A
 * MainActivity is set up for each test, so the app starts in front; tests pause it to stand for
 * being away, since a call is posted only then. assertCallPosted checks that exactly one
 * notification is active and that its full-screen intent opens IncomingCallActivity with the
 * expected extras.
 */
package com.ralvator.edukit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final NotificationManager nm =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final ActivityController<MainActivity> main =
            Robolectric.buildActivity(MainActivity.class).setup();

    private void deliver(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key and value; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(data));
    }

    private void assertCallPosted(String title, String body, String voiceUrl) {
        StatusBarNotification[] posted = nm.getActiveNotifications();
        assertEquals(1, posted.length);
        Notification notification = posted[0].getNotification();
        assertEquals(MyFirebaseMessagingService.CALL_CHANNEL_ID, notification.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        Intent call = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
        // The extra must equal the posted id, so that the call screen can cancel this very
        // notification.
        assertEquals(posted[0].getId(), call.getIntExtra(IncomingCallActivity.EXTRA_NOTIF_ID, -1));
        assertEquals(title, call.getStringExtra(IncomingCallActivity.EXTRA_TITLE));
        assertEquals(body, call.getStringExtra(IncomingCallActivity.EXTRA_BODY));
        assertEquals(voiceUrl, call.getStringExtra(IncomingCallActivity.EXTRA_VOICE_URL));
    }

    @Test
    public void dataMessageWhileAwayPostsFullScreenCall() {
        main.pause();
        deliver("title", "রহিমের হাজিরা", "body", "রহিম উপস্থিত", "voice_url", "https://v.example/1.mp3");
        assertCallPosted("রহিমের হাজিরা", "রহিম উপস্থিত", "https://v.example/1.mp3");
    }

    @Test
    public void blankFieldsTakeDefaultsAndVoiceFileUrlWins() {
        main.pause();
        // A blank title and a missing body fall back to fixed texts, and voice_file_url wins over
        // voice_url when both are sent.
        deliver("title", "  ", "voice_url", "https://v.example/1.mp3", "voice_file_url", "https://v.example/2.mp3");
        assertCallPosted("হাজিরার কল", "শিক্ষার্থীর হাজিরা আপডেট", "https://v.example/2.mp3");
    }

    @Test
    public void nothingIsPostedInFrontNorWithoutData() {
        deliver("title", "রহিমের হাজিরা");
        assertEquals(0, nm.getActiveNotifications().length);
        main.pause();
        // A message with no keys posts nothing, even while away.
        deliver();
        assertEquals(0, nm.getActiveNotifications().length);
    }
}
