/*
 * Drives IncomingCallActivity under Robolectric, where main-looper tasks that are due later run
 * only when later(ms) moves the clock, so every delay the screen schedules can be checked to the
 * millisecond. Each test starts the screen from an Intent built by call(), then taps, sends keys
 * or new intents, and checks the texts, the ring, the vibration, the voice and the notifications
 * left behind. The create listener fills players in creation order, so index 0 is the first ring
 * and index 1 is the voice or the ring of a replacing call.
 */
package com.ralvator.edukit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private static final String VOICE = "https://school-portal.example/voice/1.mp3";
    private static final int NOTIF_ID = 2500;

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = context.getSystemService(NotificationManager.class);
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private final Vibrator vibrator = context.getSystemService(Vibrator.class);
    /** Every MediaPlayer the screen makes: the ring first, then the voice. */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private ActivityController<IncomingCallActivity> controller;
    private IncomingCallActivity activity;

    @Before
    public void setUp() {
        // The listener must be set before the activity is built, or the ring player is never
        // captured and players.get(0) fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri ringtone = Uri.parse("android.resource://com.ralvator.edukit/" + R.raw.school_ringtone);
        // Gives the ringtone resource a 60 s length that is ready at once, so it still plays when
        // a test checks it as late as 45 s in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private Intent call(String title, String voiceUrl) {
        return new Intent(context, IncomingCallActivity.class)
                .putExtra(IncomingCallActivity.EXTRA_TITLE, title)
                .putExtra(IncomingCallActivity.EXTRA_BODY, "রহিম উপস্থিত")
                .putExtra(IncomingCallActivity.EXTRA_VOICE_URL, voiceUrl)
                .putExtra(IncomingCallActivity.EXTRA_NOTIF_ID, NOTIF_ID);
    }

    private void ring(String voiceUrl) {
        controller = Robolectric.buildActivity(IncomingCallActivity.class, call("রহিমের হাজিরা", voiceUrl)).setup();
        activity = controller.get();
        // setup() runs create, start and resume; idling for 0 ms then runs what they posted for
        // now, so the ring has started before any check.
        later(0);
    }

    /** A voice of 30 s that takes the given time to prepare. */
    private static void voice(int preparationMs) {
        // Keyed by URL, so the screen's voice player finds this info when given VOICE;
        // preparationMs is how many clock milliseconds pass before it reports prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE),
                new ShadowMediaPlayer.MediaInfo(30000, preparationMs));
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean ringing() {
        // True while either the first ring player or the vibrator still runs; both must stop for
        // the call to count as silent.
        return players.get(0).isReallyPlaying() || shadowOf(vibrator).isVibrating();
    }

    @Test
    public void showsCallCancelsItsNotificationRingsAndVibrates() {
        nm.notify(NOTIF_ID, new Notification());
        ring("");
        assertEquals("ইনকামিং হাজিরা কল", text(R.id.callStatus));
        assertEquals("রহিমের হাজিরা", text(R.id.callerName));
        assertEquals("রহিম উপস্থিত", text(R.id.callBody));
        assertNull(shadowOf(nm).getNotification(NOTIF_ID));
        assertTrue(players.get(0).isReallyPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Before an answer, back is ignored and volume-down only silences the call: the screen
        // stays up.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(ringing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void silentModeRingsWithoutVibration() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring("");
        assertTrue(players.get(0).isReallyPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void answerPlaysPreparedVoiceAtOnceAndClosesASecondAfterItEnds() {
        voice(0);
        // Volume 0 makes the screen raise the stream on answer to half its maximum but at least 1,
        // so a maximum of 15 gives 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        ring(VOICE);
        tap(R.id.btnAnswer);
        assertFalse(ringing());
        assertTrue(players.get(1).isReallyPlaying());
        assertEquals("🔊 ভয়েস মেসেজ বাজছে…", text(R.id.callStatus));
        assertEquals(Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The voice starts at the tap and lasts 30 s: at 30.5 s the screen is open, at 31 s (one
        // second after the end) it has finished, and no missed-call notice is left.
        later(30500);
        assertFalse(activity.isFinishing());
        later(500);
        assertTrue(activity.isFinishing());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void voicePreparedAfterTheAnswerPlaysThen() {
        voice(5000);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ring(VOICE);
        tap(R.id.btnAnswer);
        assertEquals("ভয়েস মেসেজ লোড হচ্ছে…", text(R.id.callStatus));
        assertFalse(players.get(1).isReallyPlaying());
        // Prepared 5 s after the tap, the voice plays then and the volume of 3 is kept; 25 s after
        // the tap the 20 s load limit has passed without closing, so that limit stops once the
        // voice is ready.
        later(5000);
        assertTrue(players.get(1).isReallyPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        later(20000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void voiceNotPreparedWithin20SecondsClosesWithToast() {
        // Preparing takes 25 s, past the 20 s limit, which fires exactly 20000 ms after the tap.
        voice(25000);
        ring(VOICE);
        tap(R.id.btnAnswer);
        later(19999);
        assertFalse(activity.isFinishing());
        later(1);
        assertEquals("ভয়েস মেসেজ লোড হয়নি", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerWithoutVoiceShowsNoticeAndClosesAfter2500Ms() {
        ring("");
        tap(R.id.btnAnswer);
        assertEquals("কোনো ভয়েস মেসেজ পাওয়া যায়নি", text(R.id.callStatus));
        later(2499);
        assertFalse(activity.isFinishing());
        later(1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineAndBackAfterAnswerCloseWithoutMissedNotice() {
        ring("");
        tap(R.id.btnDecline);
        assertTrue(activity.isFinishing());
        assertFalse(ringing());

        // After an answer, back closes the screen, and even 60 s later no missed notice appears:
        // the unanswered timeout does not fire once answered.
        ring("");
        tap(R.id.btnAnswer);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        later(60000);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void unansweredCallTimesOutIntoMissedNoticeThatOpensTheApp() {
        ring("");
        // The unanswered limit is 45 s from the start: open at 44.9 s, finished at 45 s.
        later(44900);
        assertFalse(activity.isFinishing());
        later(100);
        assertTrue(activity.isFinishing());
        assertFalse(ringing());
        Notification missed = nm.getActiveNotifications()[0].getNotification();
        assertEquals(MyFirebaseMessagingService.MISSED_CHANNEL_ID, missed.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newCallReplacesTheRingingOne() {
        ring("");
        // Thirty seconds in, a second call arrives through onNewIntent; its ring is players.get(1)
        // and the 45 s timeout restarts, so the screen is open at 60 s in all and closes at 75 s.
        later(30000);
        controller.newIntent(call("করিমের হাজিরা", ""));
        assertEquals("করিমের হাজিরা", text(R.id.callerName));
        assertFalse(players.get(0).isReallyPlaying());
        assertTrue(players.get(1).isReallyPlaying());
        later(30000);
        assertFalse(activity.isFinishing());
        later(15000);
        assertTrue(activity.isFinishing());
    }
}
