/*
 * Checks MainActivity's WebView shell under Robolectric: the URL it loads and remembers in
 * SharedPreferences, how it routes links and back presses, page permission grants, the token and
 * install-prompt scripts it injects, the Bangla speech bridge, the permission prompts and the
 * notification channels. launch() builds and resumes the activity, and client(), bridge() and
 * scripts() then reach the WebViewClient, the AndroidBridge object and the script log of the
 * current webView. Through @Config, ScriptLog shadows every WebView in this class, including one
 * from a second activity.
 */
package com.ralvator.edukit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptLog.class)
public class MainActivityTest {

    private static final String PORTAL = "https://school-portal.example/app";
    private static final String PAGE = "https://school-portal.example/school/7/guardian";
    private static final String KEY_LAST_URL = "last_guardian_url";

    /** Keeps every script that the app runs in a WebView, not only the last one. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * One list per WebView shadow, so pointing webView at another activity's view starts from
         * an empty log.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is dropped, so no script result ever reaches the app in these tests.
            scripts.add(script);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    private List<String> scripts() {
        return ((ScriptLog) Shadow.extract(webView)).scripts;
    }

    private static SharedPreferences prefs() {
        // The file the app is expected to keep the last page in under KEY_LAST_URL; Robolectric
        // starts each test with empty preferences.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("CreativeEduKitPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchLoadsPortalAndNextReopensSavedInstitutePage() {
        launch();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        // A finished institute page is saved; after destroy, a new launch loads it instead of the
        // portal.
        client().onPageFinished(webView, PAGE);
        controller.pause().stop().destroy();

        launch();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedUrlThatNoLongerQualifiesIsRemoved() {
        // commit() writes at once, before launch reads the key.
        prefs().edit().putString(KEY_LAST_URL, "https://school-portal.example/api/list").commit();
        launch();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(prefs().contains(KEY_LAST_URL));
    }

    @Test
    public void onlyInstitutePagesOfThePortalHostAreRemembered() {
        launch();
        // Rejected: the bare root, /App/ in other letter case, a path that only starts with app,
        // API and file paths, another host and a subdomain.
        String[] notRemembered = {
                "https://school-portal.example/", "https://school-portal.example/App/",
                "https://school-portal.example/app-setup", "https://school-portal.example/api/users",
                "https://school-portal.example/downloads/report.pdf", "https://other.example/school/7",
                "https://sub.school-portal.example/school/7"};
        for (String url : notRemembered) {
            client().onPageFinished(webView, url);
            // The URL is the failure message; the key stays absent only if none of these stored
            // anything.
            assertFalse(url, prefs().contains(KEY_LAST_URL));
        }
        String page = "https://WWW.school-portal.example/School/7/";
        client().onPageFinished(webView, page);
        assertEquals(page, prefs().getString(KEY_LAST_URL, ""));
    }

    @Test
    public void bareSiteRootIsSentToPortalAndOtherHostsOpenOutside() {
        launch();
        for (String root : new String[]{"https://school-portal.example", "https://WWW.School-Portal.example/"}) {
            // Loading PAGE first means a last-loaded URL of PORTAL can only come from the
            // override.
            webView.loadUrl(PAGE);
            assertTrue(root, client().shouldOverrideUrlLoading(webView, root));
            assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        }
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://school-portal.example/notice"));
        // A page on another host would reach AndroidBridge inside the WebView.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://other.example/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://other.example/"), outside.getData());
    }

    @Test
    public void backWalksWebHistoryThenMovesTaskBack() {
        launch();
        ShadowActivity shadowActivity = shadowOf(activity);
        // With history, back calls goBack once and leaves the task; without it, the task moves
        // back but the activity does not finish.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowActivity.isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowActivity.isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pagePermissionsAreGrantedOnlyToHttpsPortalPages() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertEquals("granted", request(chrome, "https://school-portal.example"));
        assertEquals("denied", request(chrome, "http://school-portal.example"));
        assertEquals("denied", request(chrome, "https://other.example"));
    }

    private static String request(WebChromeClient chrome, String origin) {
        // One-element arrays let the anonymous request write its answer; "none" stays if neither
        // grant nor deny runs, and "granted other" means an array other than the requested one was
        // granted.
        String[] answer = {"none"};
        String[] resources = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] granted) {
                answer[0] = granted == resources ? "granted" : "granted other";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    @Test
    public void tokenReachesThePageInEitherOrder() {
        launch();
        // The bridge hands out a non-empty token, yet no script runs before a page finishes.
        String token = bridge().getFcmToken();
        assertFalse(token.isEmpty());
        assertTrue(scripts().isEmpty());
        client().onPageFinished(webView, PORTAL);
        // The token goes in quoted by JSONObject.quote, and the install-prompt script follows.
        assertTrue(scripts().get(0).contains("saveFCMToken(t)"));
        assertTrue(scripts().get(0).contains(JSONObject.quote(token)));
        assertTrue(scripts().get(1).contains("beforeinstallprompt"));

        // The page finishes before the token arrives.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        webView = activity.findViewById(R.id.webView);
        client().onPageFinished(webView, PORTAL);
        assertEquals(1, scripts().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts().get(1).contains(JSONObject.quote(token)));
        // A later page injects again, at indexes 2 and 3, the install prompt last.
        client().onPageFinished(webView, PAGE);
        assertTrue(scripts().get(3).contains("beforeinstallprompt"));
    }

    @Test
    public void speaksOnlyWithBanglaVoiceInChunks() {
        launch();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        MainActivity.WebAppInterface bridge = bridge();
        assertFalse(bridge.canSpeak());
        // Success alone is not enough: with no Bangla locale available, canSpeak stays false and
        // speak refuses.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertFalse(bridge.canSpeak());
        assertFalse(bridge.speak("আজ ছুটি"));

        ShadowTextToSpeech.addLanguageAvailability(new Locale("bn", "IN"));
        // Once a bn locale is available, a second onInit enables speech with bn-BD as the
        // language.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(bridge.canSpeak());
        assertEquals(new Locale("bn", "BD"), shadowOf(tts).getCurrentLanguage());
        assertFalse(bridge.speak(" \n "));

        // 2000 characters plus the danda make 2001, and with 2000 more the text has 4001; speak
        // splits it right after the danda into two utterances queued with QUEUE_ADD.
        String first = "ক".repeat(2000) + "\u0964";
        String rest = "খ".repeat(2000);
        assertTrue(bridge.speak(first + rest));
        assertEquals(List.of(first, rest), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        bridge.stopSpeak();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void asksOnePermissionPerResumeAndEachOnlyOnce() {
        launch();
        ShadowActivity shadowActivity = shadowOf(activity);
        // The first resume asks only for notification posting; Robolectric also records that
        // request as a started activity with ACTION_REQUEST_PERMISSIONS, after which nothing else
        // was started.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowActivity.getNextStartedActivity().getAction());
        assertNull(shadowActivity.getNextStartedActivity());

        // Each later resume asks the next one: full-screen intents, then battery optimizations.
        controller.pause().resume();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowActivity.getNextStartedActivity().getAction());
        assertNull(shadowActivity.getNextStartedActivity());

        controller.pause().resume();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowActivity.getNextStartedActivity().getAction());

        // All three were denied: none is asked again, in this or a later launch.
        controller.pause().resume();
        assertNull(shadowActivity.getNextStartedActivity());
        controller.pause().stop().destroy();
        launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startCreatesCallAndMissedChannelsAndDeletesTheOldOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The old channel exists before launch so that its deletion can be seen.
        nm.createNotificationChannel(new NotificationChannel("edukit_silent_wakeup_v7", "old",
                NotificationManager.IMPORTANCE_LOW));
        launch();

        NotificationChannel call = nm.getNotificationChannel(MyFirebaseMessagingService.CALL_CHANNEL_ID);
        assertEquals(Uri.parse("android.resource://com.ralvator.edukit/" + R.raw.school_ringtone),
                call.getSound());
        assertTrue(call.shouldVibrate());
        assertNotNull(nm.getNotificationChannel(MyFirebaseMessagingService.MISSED_CHANNEL_ID));
        assertTrue(shadowOf(nm).isChannelDeleted("edukit_silent_wakeup_v7"));
        // read() gives -1 only at the end, so this proves the raw ringtone has at least one byte.
        assertTrue(context.getResources().openRawResource(R.raw.school_ringtone).read() >= 0);
    }
}
