/*
 * Runs a full-screen WebView that shows either a remote login page or a remote player page, picked
 * by a registration flag in SharedPreferences. onCreate keeps the screen awake, then loads
 * storage, views, WebView settings and immersive mode. It starts a resume watchdog before the
 * first page loads. When a page containing "/watch" finishes, injected JavaScript starts playback
 * and the registration flag is stored, so later launches open the player directly. Remote-control
 * keys, lifecycle callbacks and picture-in-picture changes are turned into JavaScript calls on the
 * page's video engine. The watchdog re-injects a resume script every 3.5 seconds.
 */
package com.telmelix.tvplayer;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "TelmelixTvPlayer";
    
    // Base configurations
    private static final String BASE_URL = "https://tv-portal.example";
    /**
     * Both URLs already carry a "?kiosk=1" query, which is why loadPlayer and loadAuthFlow add the
     * device id with "&" and not "?".
     */
    private static final String AUTH_URL = BASE_URL + "/video/login?kiosk=1";
    private static final String PLAYER_URL = BASE_URL + "/watch?kiosk=1";

    private WebView webView;
    private ProgressBar loadingSpinner;
    private LinearLayout offlineContainer;
    private Button btnRetry;

    private SharedPreferences prefs;
    /**
     * Set by initStorage before setupWebView puts it into the user agent, and before either URL is
     * built.
     */
    private String deviceId;
    private WebAppInterface webAppInterface;

    // Auto-play Watchdog
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the watchdog resumes playback from launch. It also gates picture-in-picture
     * in onUserLeaveHint, and it changes only through setShouldBePlaying.
     */
    private boolean shouldBePlaying = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Prevent the screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before initViews, because findViewById returns null until the layout is set.
        setContentView(R.layout.activity_main);

        // Order matters: initStorage supplies prefs and deviceId, which setupWebView and
        // isRegistered read, and initViews supplies the webView that setupWebView configures.
        initStorage();
        initViews();
        setupWebView();
        hideSystemUI();

        // Initiate Background Watchdog for 24/7 auto-play
        startAutoPlayWatchdog();

        // Launch from local storage record
        if (isRegistered()) {
            loadPlayer();
        } else {
            loadAuthFlow();
        }
    }

    private void initStorage() {
        // The store name and keys come from WebAppInterface, so both classes read and write the
        // same preferences.
        prefs = getSharedPreferences(WebAppInterface.PREFS_NAME, Context.MODE_PRIVATE);
        deviceId = prefs.getString(WebAppInterface.KEY_DEVICE_ID, "");
        if (deviceId.isEmpty()) {
            // Generate a compact persistent random identifier for this device
            deviceId = "TV-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            prefs.edit().putString(WebAppInterface.KEY_DEVICE_ID, deviceId).apply();
        }
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        offlineContainer = findViewById(R.id.offlineContainer);
        btnRetry = findViewById(R.id.btnRetry);

        // Retry hides the error panel and reloads whichever page the stored flag selects, the same
        // choice onCreate makes.
        btnRetry.setOnClickListener(v -> {
            offlineContainer.setVisibility(View.GONE);
            if (isRegistered()) {
                loadPlayer();
            } else {
                loadAuthFlow();
            }
        });
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        
        // Core Web features
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets the injected play() calls start media without a touch or key press.
        settings.setMediaPlaybackRequiresUserGesture(false); // Allow browser autoplay
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        
        // Viewport and zoom settings
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        
        // Custom user agent to inform the website we are a kiosk
        settings.setUserAgentString(settings.getUserAgentString() + " TelmelixTvKiosk/1.0 (Device:" + deviceId + ")");

        // Enable cookies for session retention
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Inject JavaScript Bridge for communication between Android & Webview
        webAppInterface = new WebAppInterface(this);
        // The same object is registered twice, so page script reaches it through either
        // window.AndroidKiosk or window.Android.
        webView.addJavascriptInterface(webAppInterface, "AndroidKiosk");
        // Also expose the bridge under the name "Android"
        webView.addJavascriptInterface(webAppInterface, "Android");

        // Hide the spinner once loading is mostly done
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the spinner early. At 85 it hides, at 80 it stays, and onPageFinished
                // hides it in any case.
                if (newProgress > 80) {
                    loadingSpinner.setVisibility(View.GONE);
                }
            }
        });

        // Handle page load states & errors
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hiding the offline panel here clears an earlier error once a retry starts
                // loading.
                loadingSpinner.setVisibility(View.VISIBLE);
                offlineContainer.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingSpinner.setVisibility(View.GONE);
                // Writes cookies to persistent storage, so the login session survives a restart of
                // the app.
                CookieManager.getInstance().flush();
                
                // Trigger standard video JavaScript auto-play routines
                if (url.contains("/watch")) {
                    triggerWebViewAutoPlay();
                }

                // If login success redirects back to watch page, persist login completion
                if (url.contains("/watch") && !isRegistered()) {
                    prefs.edit().putBoolean(WebAppInterface.KEY_IS_REGISTERED, true).apply();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the offline panel. Failed images, scripts and
                // other subresources leave the page as it is.
                if (request.isForMainFrame()) {
                    loadingSpinner.setVisibility(View.GONE);
                    offlineContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public boolean isRegistered() {
        // Defaults to false, so a first run goes to the login flow.
        return prefs.getBoolean(WebAppInterface.KEY_IS_REGISTERED, false);
    }

    public void loadPlayer() {
        // Append the device id query parameter
        webView.loadUrl(PLAYER_URL + "&device_id=" + deviceId);
    }

    public void loadAuthFlow() {
        webView.loadUrl(AUTH_URL + "&device_id=" + deviceId);
    }

    /**
     * Only logs and loads the player. The registered flag itself is set in onPageFinished when the
     * watch page completes.
     */
    public void onRegistrationCompleted() {
        Log.d(TAG, "Registration completed, launching full screen player...");
        loadPlayer();
    }

    public void setShouldBePlaying(boolean shouldBePlaying) {
        this.shouldBePlaying = shouldBePlaying;
    }

    private void startAutoPlayWatchdog() {
        // The Runnable re-posts itself every 3500 ms on the main looper, so it may touch the
        // WebView. It keeps looping even while shouldBePlaying is false and stops only when
        // onDestroy clears the handler.
        watchdogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If video is supposed to be playing, resume it in case the browser has paused it
                if (shouldBePlaying && webView != null) {
                    triggerWebViewResume();
                }
                // Fire every 3.5 seconds
                watchdogHandler.postDelayed(this, 3500);
            }
        }, 3500);
    }

    private void triggerWebViewAutoPlay() {
        // Prefers the page's VideoEngine, forcing its own flag true before resuming. Otherwise it
        // calls startCinemaExperience if defined, and it does nothing when neither exists.
        String autoPlayScript = "(function() {" +
                "  if (window.VideoEngine) {" +
                "    window.VideoEngine.shouldBePlaying = true;" +
                "    window.VideoEngine.resumePlay();" +
                "  } else if (typeof startCinemaExperience === 'function') {" +
                "    startCinemaExperience();" +
                "  }" +
                "})();";
        webView.evaluateJavascript(autoPlayScript, null);
    }

    private void triggerWebViewResume() {
        // Acts only when an element with id mainVideo exists and is paused. Without VideoEngine it
        // calls play(), and if that promise rejects it mutes the video and tries again.
        String resumeScript = "(function() {" +
                "  var v = document.getElementById('mainVideo');" +
                "  if (v && v.paused) {" +
                "    if (window.VideoEngine) { window.VideoEngine.resumePlay(); }" +
                "    else { v.play().catch(function(){ v.muted = true; v.play(); }); }" +
                "  }" +
                "})();";
        webView.evaluateJavascript(resumeScript, null);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Trigger Android 8.0+ Picture-In-Picture mode when the user leaves during video playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldBePlaying) {
            try {
                PipApiHelper.prepareForPip();
                PictureInPictureParams.Builder pipBuilder = PipApiHelper.createBuilder();
                // With a 16:9 ratio, a 320-pixel-wide window is 180 pixels tall.
                pipBuilder.setAspectRatio(new Rational(16, 9)); // standard cinema ratio
                PipApiHelper.enterPip(this, pipBuilder.build());
            } catch (Exception e) {
                Log.e(TAG, "Could not enter PiP mode: " + e.getMessage());
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Runs on both entering and leaving picture-in-picture, in case the transition paused the
        // video.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Force resume video whenever PiP mode changes
        triggerWebViewResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // Resuming the WebView and re-injecting the resume script restarts playback after the
        // activity returns to the foreground.
        if (webView != null) {
            webView.onResume();
            triggerWebViewResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is intentionally not paused so playback continues
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PipApiHelper.isInPip(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system may show the bars again after focus is lost, so regaining focus reapplies
        // immersive mode.
        if (hasFocus) {
            hideSystemUI();
            triggerWebViewResume();
        }
    }

    // Immersive fullscreen UI controls
    private void hideSystemUI() {
        // With IMMERSIVE_STICKY, a swipe shows the bars only briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle physical remote keys and D-pad controls
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Toggle Play/Pause in webview
                webView.evaluateJavascript("if (window.VideoEngine) { window.VideoEngine.togglePlay(); }", null);
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // Play next queue item
                webView.evaluateJavascript("if (window.VideoEngine) { window.VideoEngine.playNextVideo(); }", null);
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Open Sidebar Queue
                webView.evaluateJavascript("if (typeof toggleQueue === 'function') { toggleQueue(); }", null);
                return true;

            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clears the watchdog before the WebView is destroyed, so no script is injected into a
        // destroyed view.
        watchdogHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
