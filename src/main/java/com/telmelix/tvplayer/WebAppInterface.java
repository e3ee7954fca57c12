package com.telmelix.tvplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface exposed to the HTML/JS layer of the WebView.
 *
 * All @JavascriptInterface methods are called from a background thread by the WebView engine –
 * any UI work must be posted to the main thread via {@link MainActivity#runOnUiThread}.
 */
public class WebAppInterface {

    private static final String TAG = "TelmelixTvBridge";

    /** SharedPreferences file name used by the kiosk. */
    public static final String PREFS_NAME = "telmelix_tv_kiosk_prefs";

    public static final String KEY_IS_REGISTERED  = "is_registered";
    public static final String KEY_DEVICE_ID      = "device_id";
    public static final String KEY_PARTNER_TOKEN  = "partner_token";
    public static final String KEY_VENUE_NAME     = "venue_name";

    private final MainActivity activity;
    private final SharedPreferences prefs;

    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------
    // Registration lifecycle
    // ---------------------------------------------------------------------------------------

    @JavascriptInterface
    public boolean isRegistered() {
        return prefs.getBoolean(KEY_IS_REGISTERED, false);
    }

    @JavascriptInterface
    public String getDeviceId() {
        // Returns an empty string when no registration has been saved.
        return prefs.getString(KEY_DEVICE_ID, "");
    }

    @JavascriptInterface
    public String getPartnerToken() {
        return prefs.getString(KEY_PARTNER_TOKEN, "");
    }

    /**
     * Persist kiosk credentials and notify the activity that registration is complete.
     */
    @JavascriptInterface
    public void saveRegistration(String partnerToken, String deviceId, String venueName) {
        Log.d(TAG, "Saving one-time kiosk registration for device: " + deviceId);
        // Null arguments are stored as empty strings, so with the "" defaults below the getters
        // never hand null to JavaScript.
        prefs.edit()
                .putBoolean(KEY_IS_REGISTERED, true)
                .putString(KEY_PARTNER_TOKEN, partnerToken != null ? partnerToken : "")
                .putString(KEY_DEVICE_ID, deviceId != null ? deviceId : "")
                .putString(KEY_VENUE_NAME, venueName != null ? venueName : "")
                .apply();
        // Bridge calls arrive off the main thread, so the activity callback is posted to the UI
        // thread. apply() updates the in-memory values at once, so getters called from the
        // callback already see the new registration.
        activity.runOnUiThread(activity::onRegistrationCompleted);
    }

    /**
     * Wipe stored credentials and reload the auth flow so a fresh pairing
     * can be performed.
     */
    @JavascriptInterface
    public void clearRegistration() {
        // clear() removes every key in this preferences file, not only the four registration keys.
        prefs.edit().clear().apply();
        activity.runOnUiThread(activity::loadAuthFlow);
    }

    // ---------------------------------------------------------------------------------------
    // PiP (Picture-in-Picture)
    // ---------------------------------------------------------------------------------------

    /**
     * Enter PiP mode (Android O and later).
     */
    @JavascriptInterface
    public void enterPictureInPicture() {
        activity.runOnUiThread(() -> {
            // The version check runs inside the posted task; below Android O the call does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
            }
        });
    }

    /** Tells the activity that playback is active. */
    @JavascriptInterface
    public void notifyPlaybackActive() {
        activity.setShouldBePlaying(true);
    }

    /** Tells the activity that playback has stopped. */
    @JavascriptInterface
    public void notifyPlaybackStopped() {
        activity.setShouldBePlaying(false);
    }

    @JavascriptInterface
    public boolean isNativeTvApp() {
        // Always true here, so the page can tell that it runs inside this native app.
        return true;
    }
}
