/*
 * Logs a fixed string repeating BuildConfig's SDK_NAME, SDK_VERSION and GCID, under tag
 * sdk-log-version.
 */
package kg.sdk.tools;

import android.util.Log;

public final class Version {

    public static void print() {
        // Catches any Throwable, so logging never fails the caller.
        try {
            Log.d("sdk-log-version", "module: sdk-tools; sdkVersion: 25.15.3; gcid: b5542cc636e08d8b47c5924dbf00f74be59c9d07");
        } catch (Throwable ignored) {
        }
    }
}
