/*
 * Drives MainActivity under Robolectric, one test group per behaviour: first and later starts,
 * loading and offline panels, registration, the JavaScript bridge, the playback watchdog,
 * picture-in-picture, remote keys and immersive mode. Every test first calls start(), which fills
 * the shared fields and records startedAt; the helpers then read state through the ShadowWebView
 * and the shared preferences file. Whether the activity ran a script is judged by the WebView's
 * last evaluated JavaScript: mark() writes a marker there, and a marker still present afterwards
 * means nothing new ran. Timing tests move the main looper's clock to offsets from startedAt with
 * advanceTo().
 */
package com.telmelix.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests append the stored device id to these prefixes and compare exactly, so the id must be
     * the last query value.
     */
    private static final String LOGIN = "https://tv-portal.example/video/login?kiosk=1&device_id=";
    private static final String PLAYER = "https://tv-portal.example/watch?kiosk=1&device_id=";
    /**
     * Only ever compared by equality with the last evaluated script, never treated as JavaScript.
     */
    private static final String MARKER = "marker";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /**
     * Zero point for advanceTo(); watchdog offsets such as 3500 and 7000 are measured from here.
     */
    private long startedAt;

    private void start() {
        // Read before setup() so that anything the activity schedules during creation falls at or
        // after this time.
        startedAt = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // Runs main-thread tasks that are already due, so work posted during startup is done
        // before assertions; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // Reading the file directly lets tests check and preset stored values without going
        // through the bridge.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("telmelix_tv_kiosk_prefs", Context.MODE_PRIVATE);
    }

    private WebAppInterface bridge() {
        // The first test also checks that the same instance is registered under a second name.
        return (WebAppInterface) shadowWebView.getJavascriptInterface("AndroidKiosk");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Only isForMainFrame() varies between the error tests; every other answer is a fixed value,
     * including null for the URL and headers.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return null; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Moves the main looper's clock to the given time after the activity was started. */
    private void advanceTo(long millisAfterStart) {
        // Computes the remaining delay, not an absolute one: if start() ran at uptime 1000 and the
        // clock now reads 4500, advanceTo(7000) idles 1000 + 7000 - 4500 = 3500 ms, so successive
        // calls land on fixed offsets instead of adding up.
        long millis = startedAt + millisAfterStart - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String evaluated() {
        return shadowWebView.getLastEvaluatedJavascript();
    }

    private void assertResumeScriptRan() {
        // The script is the failure message, so a failed check shows what actually ran.
        assertTrue(evaluated(), evaluated().contains("getElementById('mainVideo')"));
    }

    /** Sets the WebView's last evaluated script to a marker, so the next script the app runs shows. */
    private void mark() {
        // Null callback, because only the recorded script text matters.
        webView.evaluateJavascript(MARKER, null);
    }

    // Job 1: start the kiosk

    @Test
    public void firstStartCreatesDeviceIdConfiguresWebViewAndOpensLogin() {
        start();
        String id = prefs().getString("device_id", "");
        // Exactly "TV-" followed by eight uppercase hex digits; lowercase or any other length
        // fails.
        assertTrue(id, id.matches("TV-[0-9A-F]{8}"));
        assertEquals(LOGIN + id, shadowWebView.getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Checks only the suffix, so the WebView's default user agent may stay in front of the
        // appended tag.
        assertTrue(settings.getUserAgentString().endsWith(" TelmelixTvKiosk/1.0 (Device:" + id + ")"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(bridge());
        // Both bridge names must refer to one object, so state saved through either is visible
        // through the other.
        assertSame(bridge(), shadowWebView.getJavascriptInterface("Android"));
    }

    @Test
    public void laterStartReusesDeviceIdAndOpensPlayerOnceRegistered() {
        start();
        String id = prefs().getString("device_id", "");
        // The activity is destroyed before each restart, while the preferences persist because the
        // same application object is reused.
        controller.pause().stop().destroy();

        start();
        assertEquals(LOGIN + id, shadowWebView.getLastLoadedUrl());
        controller.pause().stop().destroy();

        // commit() writes synchronously, so the next start() already sees the flag.
        prefs().edit().putBoolean("is_registered", true).commit();
        start();
        assertEquals(PLAYER + id, shadowWebView.getLastLoadedUrl());
    }

    // Job 2: loading and offline states, Retry

    @Test
    public void pageLoadShowsAndHidesSpinnerAndMainFrameErrorShowsOfflinePanel() {
        start();
        WebViewClient client = shadowWebView.getWebViewClient();
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        View spinner = view(R.id.loadingSpinner);
        View offline = view(R.id.offlineContainer);

        client.onPageStarted(webView, LOGIN, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Progress 80 keeps the spinner and 81 hides it, so the spinner disappears only above 80
        // percent.
        chrome.onProgressChanged(webView, 80);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        chrome.onProgressChanged(webView, 81);
        assertEquals(View.GONE, spinner.getVisibility());

        // A fresh page start shows the spinner again; a finished page hides it even without a
        // progress report.
        client.onPageStarted(webView, LOGIN, null);
        client.onPageFinished(webView, LOGIN);
        assertEquals(View.GONE, spinner.getVisibility());

        // A sub-resource error leaves the offline panel hidden; only a main-frame error shows it.
        client.onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, offline.getVisibility());
        client.onReceivedError(webView, request(true), null);
        assertEquals(View.VISIBLE, offline.getVisibility());

        // Starting a new page hides the offline panel again.
        client.onPageStarted(webView, LOGIN, null);
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void retryHidesOfflinePanelAndReopensLoginOrPlayerAsStored() {
        start();
        String id = prefs().getString("device_id", "");
        View offline = view(R.id.offlineContainer);
        shadowWebView.getWebViewClient().onReceivedError(webView, request(true), null);

        // Loading an unrelated URL first makes Retry's reload show up as a change in the last
        // loaded URL.
        webView.loadUrl("https://tv-portal.example/elsewhere");
        view(R.id.btnRetry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(LOGIN + id, shadowWebView.getLastLoadedUrl());

        prefs().edit().putBoolean("is_registered", true).commit();
        // Retry reads the registration flag at click time, not the value seen at startup.
        view(R.id.btnRetry).performClick();
        assertEquals(PLAYER + id, shadowWebView.getLastLoadedUrl());
    }

    // Job 3: registration on reaching the player

    @Test
    public void finishedWatchPageStoresRegistrationAndRunsAutoplay() {
        start();
        WebViewClient client = shadowWebView.getWebViewClient();
        mark();
        // A finished login page neither registers nor runs any script, so the marker must survive.
        client.onPageFinished(webView, LOGIN + "x");
        assertFalse(prefs().getBoolean("is_registered", false));
        assertEquals(MARKER, evaluated());

        // A watch URL with extra text after it still counts as the player page.
        client.onPageFinished(webView, PLAYER + "x");
        assertTrue(prefs().getBoolean("is_registered", false));
        assertTrue(evaluated().contains("window.VideoEngine.resumePlay()"));
        assertTrue(evaluated().contains("startCinemaExperience()"));
    }

    // Job 4: pairing through the bridge

    @Test
    public void bridgeSavesReadsAndClearsRegistration() {
        start();
        String id = prefs().getString("device_id", "");
        WebAppInterface bridge = bridge();
        assertTrue(bridge.isNativeTvApp());
        assertFalse(bridge.isRegistered());

        // The player URL reloaded afterwards still uses the id generated at startup, not the
        // paired id returned by getDeviceId().
        bridge.saveRegistration("token-1", "TV-PAIRED1", "Lobby");
        assertTrue(bridge.isRegistered());
        assertEquals("TV-PAIRED1", bridge.getDeviceId());
        assertEquals("token-1", bridge.getPartnerToken());
        assertEquals("Lobby", prefs().getString("venue_name", null));
        assertEquals(PLAYER + id, shadowWebView.getLastLoadedUrl());

        bridge.clearRegistration();
        // Clearing removes every stored key, including the generated device_id.
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(bridge.isRegistered());
        assertEquals(LOGIN + id, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void bridgeStoresNullsAsEmptyStrings() {
        start();
        // Null arguments are read back as "", not as the null default passed to getString.
        bridge().saveRegistration(null, null, null);
        assertEquals("", bridge().getDeviceId());
        assertEquals("", bridge().getPartnerToken());
        assertEquals("", prefs().getString("venue_name", null));
    }

    // Job 5: keep the video playing

    @Test
    public void watchdogResumesVideoEvery3500MillisecondsUntilDestroyed() {
        start();
        mark();
        // 3499 ms runs nothing and 3500 ms runs the resume script; the second run at 7000 shows a
        // fixed 3500 ms period counted from start.
        advanceTo(3499);
        assertEquals(MARKER, evaluated());
        advanceTo(3500);
        assertResumeScriptRan();
        mark();
        advanceTo(6999);
        assertEquals(MARKER, evaluated());
        advanceTo(7000);
        assertResumeScriptRan();

        // After destroy, advancing to 14000 ms, two more periods, must run nothing.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        mark();
        advanceTo(14000);
        assertEquals(MARKER, evaluated());
    }

    @Test
    public void watchdogStaysQuietWhilePageReportsStopped() {
        start();
        // While stopped, the 3500 and 7000 ticks run nothing; after playback is reported active,
        // the tick at 10500 runs, so the schedule keeps going during the stop.
        bridge().notifyPlaybackStopped();
        mark();
        advanceTo(7000);
        assertEquals(MARKER, evaluated());

        bridge().notifyPlaybackActive();
        advanceTo(10500);
        assertResumeScriptRan();
    }

    @Test
    public void resumeFocusAndPictureInPictureChangeRunResumeScript() {
        start();
        mark();
        // Pausing and resuming alone is enough to run the resume script.
        controller.pause().resume();
        assertResumeScriptRan();
        mark();
        activity.onWindowFocusChanged(true);
        assertResumeScriptRan();
        mark();
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertResumeScriptRan();
    }

    // Job 6: picture-in-picture

    @Test
    public void leavingWhilePlayingEntersPictureInPicture() {
        start();
        // userLeaving() delivers the user-leave hint to the activity.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void leavingWhileStoppedEntersNoPictureInPicture() {
        start();
        bridge().notifyPlaybackStopped();
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
    }

    @Test
    public void pageCanEnterPictureInPicture() {
        start();
        bridge().enterPictureInPicture();
        assertTrue(activity.isInPictureInPictureMode());
    }

    // Job 7: remote-control keys

    private boolean press(int keyCode) {
        // Marking before each press makes every assertion see only the script from that key.
        mark();
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void assertKeysRun(String script, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // True means the activity consumed the key rather than passing it to the default
            // handling.
            assertTrue(press(keyCode));
            assertTrue(evaluated().contains(script));
        }
    }

    @Test
    public void remoteKeysDriveThePlayerAndAreConsumed() {
        start();
        assertKeysRun("VideoEngine.togglePlay()", KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertKeysRun("VideoEngine.playNextVideo()", KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertKeysRun("toggleQueue()", KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        start();
        // Two history entries make the WebView able to go back once.
        shadowWebView.pushEntryToHistory(LOGIN);
        shadowWebView.pushEntryToHistory(PLAYER);
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The expected result is no second goBack and a finishing activity, the fallback once
        // history can no longer go back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    // Job 8: immersive full screen

    @Test
    public void systemBarsAreHiddenAtStartOnResumeAndOnFocus() {
        start();
        View decor = activity.getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masks only these three flags, so other visibility bits set by the activity do not
        // matter.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

        // Clearing the flags first makes their reapplication by resume, and later by focus,
        // observable.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }
}
