/*
 * Builds MainActivity through Robolectric's full create, start and resume sequence inside a JUnit
 * run, then prints the URL its WebView last loaded and the WebView's user agent, so startup can be
 * watched without a device.
 */
package com.telmelix.tvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches MainActivity the way Android does, with Robolectric as the host,
 * and prints the page it opened and its user agent. Run with `mvn -q test -Dtest=KioskLauncher`;
 * a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLauncher {

    @Test
    public void start() {
        // setup() has already run the activity's startup before get(), so the WebView below holds
        // its first loaded URL and finished settings.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Opened: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
