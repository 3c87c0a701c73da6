package com.lorlabex.sdk;

import android.view.WindowManager;

/**
 * Holds the API 28 field write. Callers must guard it with an SDK-level check.
 */
public final class DisplayCutoutModeHelper {
    private DisplayCutoutModeHelper() {
    }

    // Only call on API 28 (P) or higher.
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
