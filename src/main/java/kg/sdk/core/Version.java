/*
 * Logs a fixed string repeating BuildConfig's SDK_NAME, SDK_VERSION and GCID, under tag
 * sdk-log-version.
 */
package kg.sdk.core;

import android.util.Log;

public final class Version {

    public static void print() {
        // Catches any Throwable, so logging never fails the caller.
        try {
            Log.d("sdk-log-version", "module: sdk-core; sdkVersion: 25.4.0; gcid: e08b4b074ca7a14302ed14e461a6dee14887cc16");
        } catch (Throwable ignored) {
        }
    }
}
