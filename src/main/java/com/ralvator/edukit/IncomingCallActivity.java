/*
 * Runs a full-screen incoming call that can appear over the lock screen, built from the intent's
 * title, body, voice URL and notification id. startCall tears down any earlier call, cancels the
 * matching notification, starts a looping ringtone and vibration, begins preparing the voice
 * message in the background and schedules a ring timeout. Answering stops the alert and plays the
 * voice once it is prepared, or waits a limited time for it. Decline, timeout, playback end and
 * errors all go through endCall, which the ending flag lets run once per call; it releases every
 * player and closes the task.
 */
package com.ralvator.edukit;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class IncomingCallActivity extends AppCompatActivity {

    private static final String TAG = "EduKitIncomingCall";

    /**
     * Missing or blank title and body fall back to default text, a missing voice URL becomes empty
     * so no voice is prepared, and a missing id reads as -1 so no notification is cancelled.
     */
    public static final String EXTRA_TITLE = "call_title";
    public static final String EXTRA_BODY = "call_body";
    public static final String EXTRA_VOICE_URL = "voice_url";
    public static final String EXTRA_NOTIF_ID = "notif_id";

    /**
     * Unanswered ringing ends as missed after 45 000 ms; once answered, the voice gets 20 000 ms
     * more to finish preparing.
     */
    private static final long RING_TIMEOUT_MS = 45000L;
    private static final long VOICE_LOAD_TIMEOUT_MS = 20000L;

    /**
     * All delayed work is posted here, and startCall, endCall and onDestroy clear everything with
     * removeCallbacksAndMessages(null), so a timeout left from an earlier call cannot end a newer
     * one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvStatus;
    private TextView tvName;
    private TextView tvBody;
    private Button btnAnswer;
    private Button btnDecline;

    private MediaPlayer ringPlayer;
    private MediaPlayer voicePlayer;
    private Vibrator vibrator;

    /**
     * Per-call flags, reset in startCall: voiceReady is set by the prepared listener, answered
     * gates the back button, volume keys and play-on-prepare, and ending blocks answering and any
     * second endCall.
     */
    private boolean voiceReady = false;
    private boolean answered = false;
    private boolean ending = false;

    private String title = "";
    private String body = "";
    private String voiceUrl = "";

    private final Runnable ringTimeoutRunnable = () -> {
        // answerCall already removes this callback; the check is a second guard, and true marks
        // the call as missed.
        if (!answered) endCall(true);
    };

    /**
     * Posted only when the call is answered before the voice is prepared; playVoice removes it if
     * preparation finishes in time.
     */
    private final Runnable voiceLoadTimeoutRunnable = () -> {
        Toast.makeText(
                IncomingCallActivity.this,
                "ভয়েস মেসেজ লোড হয়নি",
                Toast.LENGTH_SHORT
        ).show();

        endCall(false);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags are set before the content view so the screen wakes and the call shows
        // above the keyguard.
        showOverLockScreen();
        setContentView(R.layout.activity_incoming_call);

        tvStatus = findViewById(R.id.callStatus);
        tvName = findViewById(R.id.callerName);
        tvBody = findViewById(R.id.callBody);
        btnAnswer = findViewById(R.id.btnAnswer);
        btnDecline = findViewById(R.id.btnDecline);

        btnAnswer.setOnClickListener(v -> answerCall());
        btnDecline.setOnClickListener(v -> endCall(false));

        // While ringing, back is consumed and does nothing, so the user must answer or decline;
        // after answering it ends the call.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (answered) {
                    endCall(false);
                }
            }
        });

        startCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this instance is reused for another call, setIntent keeps getIntent in step with
        // the call now shown.
        setIntent(intent);
        startCall(intent);
    }

    private void showOverLockScreen() {
        // API 27 and above use the activity methods; older versions fall back to window flags, and
        // keep-screen-on is added in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void startCall(Intent intent) {
        // startCall can run while a call is active, so every timer, player and flag from the
        // previous call is cleared first.
        handler.removeCallbacksAndMessages(null);

        stopRinging();
        stopVibration();
        releaseVoice();

        answered = false;
        ending = false;
        voiceReady = false;

        title = safe(intent.getStringExtra(EXTRA_TITLE), "হাজিরার কল");
        body = safe(intent.getStringExtra(EXTRA_BODY), "শিক্ষার্থীর হাজিরা আপডেট");
        voiceUrl = safe(intent.getStringExtra(EXTRA_VOICE_URL), "");

        int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, -1);

        if (notifId != -1) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (nm != null) {
                nm.cancel(notifId);
            }
        }

        tvStatus.setText("ইনকামিং হাজিরা কল");
        tvName.setText(title);
        tvBody.setText(body);

        // Restores the answer button and decline label, which an answered previous call changed.
        btnAnswer.setVisibility(android.view.View.VISIBLE);
        btnDecline.setText("❌ কেটে দিন");

        startRinging();
        startVibration();
        prepareVoice();

        // Scheduled last, after the clearing above, so this is the only ring timeout pending.
        handler.postDelayed(ringTimeoutRunnable, RING_TIMEOUT_MS);
    }

    /**
     * The bundled ringtone loops with ringtone usage and prepares synchronously; on any failure
     * the partial player is released and the call continues without sound.
     */
    private void startRinging() {
        try {
            ringPlayer = new MediaPlayer();

            ringPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );

            Uri ringtoneUri = Uri.parse(
                    "android.resource://" + getPackageName() + "/" + R.raw.school_ringtone
            );

            ringPlayer.setDataSource(this, ringtoneUri);
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
            ringPlayer.start();

        } catch (Exception e) {
            Log.e(TAG, "Ringtone error: " + e.getMessage());
            stopRinging();
        }
    }

    /**
     * Repeated calls do nothing once ringPlayer is null, and each step catches its own exception
     * so release still runs if stop throws.
     */
    private void stopRinging() {
        if (ringPlayer != null) {
            try {
                if (ringPlayer.isPlaying()) {
                    ringPlayer.stop();
                }
            } catch (Exception ignored) {}

            try {
                ringPlayer.release();
            } catch (Exception ignored) {}

            ringPlayer = null;
        }
    }

    /**
     * Silent ringer mode skips vibration entirely.
     */
    private void startVibration() {
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                return;
            }

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }

            // Waveform timings: wait 0 ms, vibrate 800 ms, pause 700 ms; repeat index 0 loops the
            // whole 1 500 ms cycle until cancel.
            long[] pattern = new long[]{0L, 800L, 700L};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }

        } catch (Exception e) {
            Log.e(TAG, "Vibration error: " + e.getMessage());
        }
    }

    private void stopVibration() {
        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {}
    }

    private void prepareVoice() {
        // An empty URL leaves voicePlayer null, which answerCall treats as having no voice.
        if (voiceUrl.isEmpty()) {
            return;
        }

        try {
            voicePlayer = new MediaPlayer();

            voicePlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
            );

            // The partial wake lock keeps the CPU running during playback with the screen off.
            voicePlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            voicePlayer.setDataSource(voiceUrl);

            // A player prepared before answering only marks itself ready and answerCall starts it;
            // prepared after answering, it starts here unless the call is ending.
            voicePlayer.setOnPreparedListener(mp -> {
                voiceReady = true;

                if (answered && !ending) {
                    playVoice();
                }
            });

            voicePlayer.setOnCompletionListener(mp -> {
                // The call closes one second after the message finishes playing.
                handler.postDelayed(() -> endCall(false), 1000L);
            });

            voicePlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "Voice error what=" + what + " extra=" + extra);
                // Releasing leaves voicePlayer null, so an answer after the failure takes the
                // no-voice path instead of waiting for a voice that cannot load.
                releaseVoice();

                // An error before answering only drops the player; the later answer then shows the
                // no-voice status.
                if (answered && !ending) {
                    Toast.makeText(
                            IncomingCallActivity.this,
                            "ভয়েস মেসেজ বাজানো যায়নি",
                            Toast.LENGTH_SHORT
                    ).show();

                    endCall(false);
                }

                // Returning true marks the error handled, so MediaPlayer does not also fire the
                // completion listener.
                return true;
            });

            voicePlayer.prepareAsync();

        } catch (Exception e) {
            Log.e(TAG, "Voice prepare error: " + e.getMessage());
            releaseVoice();
        }
    }

    private void answerCall() {
        // Ignores a second tap and any answer after endCall has begun.
        if (answered || ending) {
            return;
        }

        answered = true;

        handler.removeCallbacks(ringTimeoutRunnable);
        stopRinging();
        stopVibration();

        btnAnswer.setVisibility(android.view.View.GONE);
        btnDecline.setText("❌ কল শেষ করুন");

        // Null means no URL was given, preparation threw or the voice failed to load.
        if (voicePlayer == null) {
            tvStatus.setText("কোনো ভয়েস মেসেজ পাওয়া যায়নি");

            // The no-voice status stays visible for 2.5 seconds before the call closes.
            handler.postDelayed(() -> endCall(false), 2500L);
            return;
        }

        if (voiceReady) {
            playVoice();
        } else {
            tvStatus.setText("ভয়েস মেসেজ লোড হচ্ছে…");

            handler.postDelayed(voiceLoadTimeoutRunnable, VOICE_LOAD_TIMEOUT_MS);
        }
    }

    /**
     * Reached only after preparation, from answerCall or the prepared listener; the load timeout
     * is removed first so it cannot close a call that is playing.
     */
    private void playVoice() {
        try {
            handler.removeCallbacks(voiceLoadTimeoutRunnable);

            ensureAudible();

            tvStatus.setText("🔊 ভয়েস মেসেজ বাজছে…");

            voicePlayer.start();

        } catch (Exception e) {
            Log.e(TAG, "Voice play error: " + e.getMessage());

            endCall(false);
        }
    }

    private void ensureAudible() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

            if (am == null) {
                return;
            }

            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Only a muted media stream is raised, to half its maximum but at least 1: a maximum
            // of 15 gives 7, a maximum of 1 gives 1, and flags 0 show no volume panel.
            if (current == 0) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                am.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        Math.max(1, max / 2),
                        0
                );
            }

        } catch (Exception e) {
            Log.e(TAG, "Volume adjust error: " + e.getMessage());
        }
    }

    private void releaseVoice() {
        if (voicePlayer != null) {
            try {
                if (voicePlayer.isPlaying()) {
                    voicePlayer.stop();
                }
            } catch (Exception ignored) {}

            try {
                voicePlayer.release();
            } catch (Exception ignored) {}

            voicePlayer = null;
        }

        // Cleared even when no player exists, so a ready state never outlives its player.
        voiceReady = false;
    }

    private void endCall(boolean missed) {
        if (ending) return;

        // Set before any cleanup so listeners fired during release see the call as ending and do
        // not start playback again.
        ending = true;

        handler.removeCallbacksAndMessages(null);
        stopRinging();
        stopVibration();
        releaseVoice();

        if (missed) {
            // Only the ring timeout passes true, so just unanswered calls produce a missed-call
            // notice.
            MyFirebaseMessagingService.showMissedCall(this, title, body);
        }

        // Finishes the activity and also removes its task from the recents list.
        finishAndRemoveTask();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before answering, volume keys silence ring and vibration but keep the call open, and
        // returning true stops the volume change; afterwards they reach super and adjust volume.
        if (!answered && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            stopRinging();
            stopVibration();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup for a destroy that does not come through endCall, so no player,
        // vibration or timer outlives the activity.
        handler.removeCallbacksAndMessages(null);
        stopRinging();
        stopVibration();
        releaseVoice();
        super.onDestroy();
    }

    /**
     * Null, empty and whitespace-only values get the fallback; any other value is returned
     * untrimmed.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }

        return value;
    }
}
