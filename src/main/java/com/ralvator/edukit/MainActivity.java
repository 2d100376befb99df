/*
 * Hosts the school portal in a WebView and connects it to device features. onCreate sets up back
 * navigation and the WebView, starts an async FCM token fetch and text-to-speech setup, then opens
 * the last saved institute page or the app portal. When a page finishes loading, its URL may be
 * saved, the token is pushed into the page, and install prompts are hidden. Pages can also pull
 * the token and drive Bangla speech through the AndroidBridge object. The static isInForeground
 * flag is set in onResume and cleared in onPause and onDestroy, so the messaging service can skip
 * call notifications while the activity is visible.
 */
package com.ralvator.edukit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String APP_PORTAL_URL = "https://school-portal.example/app";
    private static final String MAIN_HOST = "school-portal.example";

    private WebView myWebView;
    /**
     * Set to true by the first onPageFinished and never reset, so fetchFcmToken knows whether it
     * can push the token into the page at once.
     */
    private boolean isPageLoaded = false;
    /**
     * An empty string means no token has arrived yet; onPageFinished and the bridge's getFcmToken
     * both read this value.
     */
    private String currentFcmToken = "";

    private static final String PREFS_NAME = "CreativeEduKitPrefs";
    /**
     * Each of these three flags records that its prompt was shown once, so askNextPermission never
     * shows it again, even after a denial.
     */
    private static final String KEY_ASKED_NOTIF = "asked_notif_permission";
    private static final String KEY_ASKED_FSI = "asked_fullscreen_permission";
    private static final String KEY_ASKED_BATTERY = "asked_battery_permission";

    /**
     * Only URLs that pass isInstitutePageUrl are written here, and onCreate checks the value again
     * before reopening it.
     */
    private static final String KEY_LAST_GUARDIAN_URL = "last_guardian_url";

    /**
     * Volatile because the messaging service reads it from its own worker thread.
     */
    public static volatile boolean isInForeground = false;

    private TextToSpeech tts;
    /**
     * Volatile because JavaScript bridge calls read these flags off the main thread.
     */
    private volatile boolean ttsReady = false;
    private volatile boolean ttsBanglaOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Back steps through the WebView history; at the first page the task moves to the
        // background instead of finishing, so the activity and its page stay alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (myWebView != null && myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        myWebView = findViewById(R.id.webView);
        setupWebView();
        fetchFcmToken();
        // Engine setup is asynchronous, so speakText returns false until the init callback sets
        // ttsReady.
        setupTts();

        // On Android O and later, channels must exist before the service can post to them.
        MyFirebaseMessagingService.createChannels(this);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedUrl = prefs.getString(KEY_LAST_GUARDIAN_URL, "");

        if (isInstitutePageUrl(savedUrl)) {
            myWebView.loadUrl(savedUrl);
        } else {
            prefs.edit().remove(KEY_LAST_GUARDIAN_URL).apply();
            myWebView.loadUrl(APP_PORTAL_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        if (myWebView != null) {
            myWebView.onResume();
            myWebView.resumeTimers();
        }
        // Shows at most one prompt per call; returning from a dialog or settings screen resumes
        // the activity and moves the chain to the next item.
        askNextPermission();
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        // Writes cookies to disk so the web session survives if the process is killed while in the
        // background.
        flushCookies();
        super.onPause();
    }

    @Override
    protected void onStop() {
        flushCookies();
        stopSpeaking();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isInForeground = false;
        flushCookies();
        // Clearing the flags makes canSpeak and speak report false after shutdown.
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
            tts = null;
            ttsReady = false;
            ttsBanglaOk = false;
        }
        if (myWebView != null) {
            myWebView.stopLoading();
            myWebView.destroy();
            // Cleared so that the back handler, fetchFcmToken and the bridge's null checks stop
            // using the destroyed view.
            myWebView = null;
        }
        super.onDestroy();
    }

    private void flushCookies() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }

    private void setupTts() {
        try {
            tts = new TextToSpeech(getApplicationContext(), status -> {
                // Checks for null because onDestroy may already have shut the engine down and
                // cleared the field.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    ttsReady = true;
                    ttsBanglaOk = pickBanglaVoice();
                } else {
                    ttsReady = false;
                    ttsBanglaOk = false;
                }
            });
        } catch (Exception e) {
            // If the constructor throws, both flags stay false and the page sees speech as
            // unavailable.
            ttsReady = false;
            ttsBanglaOk = false;
        }
    }

    private boolean pickBanglaVoice() {
        // Tried in order (Bangladesh, India, then plain Bangla); the first locale the engine
        // accepts wins.
        Locale[] candidates = {new Locale("bn", "BD"), new Locale("bn", "IN"), new Locale("bn")};
        for (Locale loc : candidates) {
            try {
                int avail = tts.isLanguageAvailable(loc);
                // The availability codes LANG_AVAILABLE, COUNTRY_AVAILABLE and
                // COUNTRY_VAR_AVAILABLE are zero or greater, and the missing or unsupported codes
                // are negative, so any match level is accepted.
                if (avail >= TextToSpeech.LANG_AVAILABLE) {
                    int result = tts.setLanguage(loc);
                    if (result >= TextToSpeech.LANG_AVAILABLE) {
                        tts.setSpeechRate(0.9f);
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Returning false keeps canSpeak false, and speakText then refuses all text.
        return false;
    }

    private void stopSpeaking() {
        try {
            if (tts != null && ttsReady) tts.stop();
        } catch (Exception ignored) {
        }
    }

    private boolean speakText(String text) {
        if (tts == null || !ttsReady || !ttsBanglaOk) return false;
        if (text == null) return false;
        text = text.trim();
        if (text.isEmpty()) return false;

        // The engine maximum less 200 is clamped to 500..3000: a maximum of 4000 gives 3000, and a
        // maximum of 600 gives 500.
        int limit = 3000;
        try {
            limit = Math.min(3000, Math.max(500, TextToSpeech.getMaxSpeechInputLength() - 200));
        } catch (Exception ignored) {
        }

        try {
            // Drops anything still queued from an earlier call before the new text is queued.
            tts.stop();
            int queued = 0;
            int start = 0;
            final String devStop = "\u0964";
            // Split long text into chunks, preferring to break after a danda or newline
            while (start < text.length()) {
                // With 7000 characters and a limit of 3000, end starts at 3000; if the last danda
                // or newline before index 3000 is at 2500, the chunk becomes 0..2501. If no break
                // is found, the text is cut hard at the limit.
                int end = Math.min(start + limit, text.length());
                if (end < text.length()) {
                    int lastStop = Math.max(
                            text.lastIndexOf(devStop.charAt(0), end - 1),
                            text.lastIndexOf('\n', end - 1)
                    );
                    // lastIndexOf gives -1 when nothing is found, and requiring lastStop > start
                    // guarantees that each pass advances.
                    if (lastStop > start) end = lastStop + 1;
                }
                String part = text.substring(start, end).trim();
                if (!part.isEmpty()) {
                    // Only the first chunk flushes the queue; later chunks are appended so they
                    // play in order, with ids edukit-0, edukit-1 and so on.
                    int mode = (queued == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                    int status = tts.speak(part, mode, null, "edukit-" + queued);
                    // If an error occurs after some chunks were queued, the call still reports
                    // success, because that speech will play.
                    if (status == TextToSpeech.ERROR) return queued > 0;
                    queued++;
                }
                start = end;
            }
            return queued > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isOwnHost(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        return host.equals(MAIN_HOST) || host.equals("www." + MAIN_HOST);
    }

    /**
     * Lowercases the path and strips every trailing slash: "/App//" becomes "/app", and "/" or a
     * missing path becomes "".
     */
    private String normalizedPath(Uri uri) {
        String path = uri.getPath();
        if (path == null) return "";
        path = path.toLowerCase();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private boolean isMainSiteRoot(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            if (!isOwnHost(uri)) return false;
            String path = normalizedPath(uri);
            return path.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any own-host path counts except the root, "/app", "/app-setup", "/api/..." and anything
     * starting with "/download" (which also covers "/downloads").
     */
    private boolean isInstitutePageUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            if (!isOwnHost(uri)) return false;
            String path = normalizedPath(uri);
            if (path.isEmpty()) return false;
            if (path.equals("/app") || path.equals("/app-setup")) return false;
            if (path.startsWith("/api/") || path.startsWith("/download")) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order: notifications (API 33+), full-screen intent (API 34+), then
     * battery optimisation. Each flag is saved before prompting, so every item is offered at most
     * once.
     */
    private void askNextPermission() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!prefs.getBoolean(KEY_ASKED_NOTIF, false)) {
                    prefs.edit().putBoolean(KEY_ASKED_NOTIF, true).apply();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                    return;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                if (!prefs.getBoolean(KEY_ASKED_FSI, false)) {
                    prefs.edit().putBoolean(KEY_ASKED_FSI, true).apply();
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Returns only if the settings screen opened; if startActivity throws, the
                        // same call goes on to the battery check.
                        startActivity(intent);
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            if (!prefs.getBoolean(KEY_ASKED_BATTERY, false)) {
                prefs.edit().putBoolean(KEY_ASKED_BATTERY, true).apply();
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is required for the AndroidBridge calls and for the scripts injected after
        // each load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);
        // Exposes WebAppInterface as window.AndroidBridge to whatever page is loaded here;
        // shouldOverrideUrlLoading sends link navigations to other http(s) hosts outside the app.
        myWebView.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                // Every requested resource is granted only to https origins on the own host; all
                // other origins are denied.
                if (origin != null && "https".equalsIgnoreCase(origin.getScheme()) && isOwnHost(origin)) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bare site root is redirected to the app portal
                if (isMainSiteRoot(url)) {
                    view.loadUrl(APP_PORTAL_URL);
                    // Returning true cancels the original navigation, so only the portal load
                    // proceeds.
                    return true;
                }
                // Pages on other hosts open outside the app, so they cannot reach AndroidBridge.
                // Every other URL loads inside this WebView.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // URLs with other schemes, such as tel:, return false and are left to the WebView.
                // If no app can open an external link, the error is swallowed and the navigation
                // is still cancelled.
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !isOwnHost(uri)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isPageLoaded = true;
                flushCookies();
                // The saved page is what onCreate reopens on the next launch.
                if (isInstitutePageUrl(url)) {
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(KEY_LAST_GUARDIAN_URL, url).apply();
                }
                // Repeated on every load, because each new page starts with a fresh JavaScript
                // context that does not have the token.
                if (!currentFcmToken.isEmpty()) {
                    sendTokenToWebView(currentFcmToken);
                }
                // Also re-run after every load, since the injected listener and style are lost on
                // navigation.
                disableOldPwaPrompt();
            }
        });
    }

    private void disableOldPwaPrompt() {
        if (myWebView == null) return;
        // The capture-phase listener blocks the browser's install prompt, and the style hides the
        // listed ids plus any element whose id contains "pwa".
        String js =
                "javascript:(function() {" +
                        "window.addEventListener('beforeinstallprompt', function(e) { e.preventDefault(); e.stopImmediatePropagation(); return false; }, true);" +
                        "var style = document.createElement('style');" +
                        "style.innerHTML = '#pwa-install-banner, #pwa-install-modal, #install-prompt, [id*=\"pwa\"] { display: none !important; opacity: 0 !important; }';" +
                        "document.head.appendChild(style);" +
                        "})();";
        myWebView.evaluateJavascript(js, null);
    }

    private void fetchFcmToken() {
        // The listener runs later; if no page has finished loading by then, onPageFinished
        // delivers the stored token. A failed fetch leaves the token empty and is not retried
        // here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                currentFcmToken = token;
                if (isPageLoaded && myWebView != null) {
                    sendTokenToWebView(token);
                }
            }
        });
    }

    private void sendTokenToWebView(String token) {
        if (myWebView == null || token == null || token.isEmpty()) return;
        // quote returns a double-quoted, escaped JSON string, which is also a valid JavaScript
        // literal, so token characters cannot break the script.
        String safeToken = JSONObject.quote(token);
        String jsCode =
                "(function() {" +
                        "var t = " + safeToken + ";" +
                        "if (typeof window.saveFCMToken === 'function') { window.saveFCMToken(t); }" +
                        "else if (typeof window.saveDeviceFcmToken === 'function') { window.saveDeviceFcmToken(t); }" +
                        "})();";
        myWebView.evaluateJavascript(jsCode, null);
    }

    /**
     * These methods are called from page JavaScript on a WebView background thread, which is why
     * the flags they read are volatile.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public String getFcmToken() {
            // Returns an empty string until the FCM fetch succeeds.
            return currentFcmToken;
        }

        @JavascriptInterface
        public boolean canSpeak() {
            return ttsReady && ttsBanglaOk;
        }

        @JavascriptInterface
        public boolean speak(String text) {
            // True when at least one chunk was queued; false when speech is unavailable or the
            // text is blank.
            return speakText(text);
        }

        @JavascriptInterface
        public void stopSpeak() {
            stopSpeaking();
        }
    }
}
