/*
 * Gathers the API 26 picture-in-picture calls in one class. MainActivity checks SDK_INT, builds
 * parameters through createBuilder, sets the ratio and passes them to the two-argument enterPip.
 * isInPip reports whether the activity is currently in picture-in-picture mode.
 */
package com.telmelix.tvplayer;

import android.app.PictureInPictureParams;
import android.os.Build;

import androidx.annotation.RequiresApi;

// Helper class to isolate API 26+ Picture-In-Picture features
public final class PipApiHelper {
    
    /**
     * Has no API annotation, so callers must check for API 26 themselves.
     */
    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void prepareForPip() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void enterPip(MainActivity activity) {
        activity.enterPictureInPictureMode();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static boolean isInPip(MainActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    // Requests PiP mode using the given parameters.
    @RequiresApi(Build.VERSION_CODES.O)
    public static boolean enterPip(MainActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
