/*
 * Turns incoming Firebase data messages into call-style notifications while the main activity is
 * not in the foreground. onMessageReceived reads a title, body and voice URL with fallbacks,
 * returns early when MainActivity.isInForeground is set, and otherwise posts a high-priority,
 * insistent notification. Both its full-screen and tap intents open IncomingCallActivity with
 * those values and the notification id. createChannels, also called from MainActivity, sets up a
 * ringing call channel and a plain missed-call channel, and the static showMissedCall posts to the
 * second.
 */
package com.ralvator.edukit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "EduKitCallFCM";

    /**
     * After a channel is created, the app cannot change its sound or vibration, so different
     * settings need a different id.
     */
    public static final String CALL_CHANNEL_ID = "edukit_incoming_call_v8";
    public static final String MISSED_CHANNEL_ID = "edukit_missed_call_v1";
    /**
     * Removed every time createChannels runs; deleting a channel that does not exist has no
     * effect.
     */
    private static final String OLD_CHANNEL_ID = "edukit_silent_wakeup_v7";

    /**
     * Passed to setTimeoutAfter, so an unanswered call notification is removed after 45 seconds.
     */
    private static final long CALL_TIMEOUT_MS = 45000L;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The new token is only logged here; MainActivity fetches the current token and hands it
        // to the page on its next start.
        Log.d(TAG, "নতুন FCM টোকেন তৈরি হয়েছে (অ্যাপ পরের বার খুললে সার্ভারে যাবে)।");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Map<String, String> data = remoteMessage.getData();
            // Messages with no data payload are ignored.
            if (data.isEmpty()) return;

            String title = valueOr(data.get("title"), "হাজিরার কল");
            String body = valueOr(data.get("body"), "শিক্ষার্থীর হাজিরা আপডেট");
            // voice_file_url is preferred, then voice_url, then an empty string; blank values
            // count as missing.
            String voiceUrl = valueOr(data.get("voice_file_url"), valueOr(data.get("voice_url"), ""));

            // While the activity is visible, nothing is posted.
            if (MainActivity.isInForeground) {
                Log.d(TAG, "অ্যাপ সামনে খোলা, ওয়েব কল সিস্টেম কাজ করবে।");
                return;
            }

            showIncomingCall(title, body, voiceUrl);
        } catch (Exception e) {
            Log.e(TAG, "onMessageReceived error: " + e.getMessage(), e);
        }
    }

    private void showIncomingCall(@NonNull String title, @NonNull String body, String voiceUrl) {
        // Called here as well because the service can run in a process where MainActivity never
        // started.
        createChannels(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Milliseconds mod 100000, plus 2000, gives ids from 2000 to 101999; a clock ending in
        // ...12345 gives 14345. The same number is the PendingIntent request code, so each call
        // keeps its own extras.
        int notifId = (int) (System.currentTimeMillis() % 100000L) + 2000;

        Intent callIntent = new Intent(this, IncomingCallActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        callIntent.putExtra(IncomingCallActivity.EXTRA_TITLE, title);
        callIntent.putExtra(IncomingCallActivity.EXTRA_BODY, body);
        callIntent.putExtra(IncomingCallActivity.EXTRA_VOICE_URL, voiceUrl);
        callIntent.putExtra(IncomingCallActivity.EXTRA_NOTIF_ID, notifId);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; UPDATE_CURRENT
        // replaces the extras if the request code repeats.
        PendingIntent callPending = PendingIntent.getActivity(this, notifId, callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Only logged; the notification is still posted, and without this permission the system
        // shows it as an ordinary notification rather than full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !nm.canUseFullScreenIntent()) {
            Log.w(TAG, "Full-Screen Intent এর অনুমতি বন্ধ! শুধু সাধারণ নোটিফিকেশন দেখাবে।");
        }

        // On Android O and later, sound and vibration come from the CALL_CHANNEL_ID channel
        // settings.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("📞 " + title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setTimeoutAfter(CALL_TIMEOUT_MS)
                .setFullScreenIntent(callPending, true)
                .setContentIntent(callPending);

        // Before channels existed, sound and vibration are set on the notification itself
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(ringtoneUri(this));
            builder.setVibrate(new long[]{0, 800, 600, 800, 600});
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the user acts or the timeout removes the
        // notification.
        notification.flags |= Notification.FLAG_INSISTENT;
        nm.notify(notifId, notification);
    }

    public static void showMissedCall(Context context, String title, String message) {
        try {
            createChannels(context);
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The fixed request code 1 means every missed-call notification shares one
            // PendingIntent, which is updated each time.
            PendingIntent openPending = PendingIntent.getActivity(context, 1, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new NotificationCompat.Builder(context, MISSED_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_call_missed)
                    .setContentTitle("মিসড কল: " + title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(openPending)
                    .build();
            // Ids run from 3000 to 102999, computed the same way as call ids.
            nm.notify((int) (System.currentTimeMillis() % 100000L) + 3000, n);
        } catch (Exception e) {
            Log.e(TAG, "showMissedCall error: " + e.getMessage());
        }
    }

    public static void createChannels(Context context) {
        // Below Android O there are no channels; showIncomingCall sets sound and vibration on the
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        nm.deleteNotificationChannel(OLD_CHANNEL_ID);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Re-creating an existing channel id does not replace the sound or vibration already
        // stored for it.
        NotificationChannel call = new NotificationChannel(CALL_CHANNEL_ID,
                "ইনকামিং হাজিরা কল", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("শিক্ষার্থীর হাজিরার জরুরি কল");
        call.setSound(ringtoneUri(context), attrs);
        call.enableVibration(true);
        call.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(call);

        NotificationChannel missed = new NotificationChannel(MISSED_CHANNEL_ID,
                "মিসড কল", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(missed);
    }

    private static Uri ringtoneUri(Context ctx) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + ctx.getPackageName() + "/" + R.raw.school_ringtone);
    }

    private static String valueOr(String value, String fallback) {
        // Null or whitespace-only values give the fallback; any other value is returned untrimmed.
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }
}
