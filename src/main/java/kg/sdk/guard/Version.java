/*
 * Logs a fixed string repeating BuildConfig's SDK_NAME, SDK_VERSION and GCID, under tag
 * sdk-log-version.
 */
package kg.sdk.guard;

import android.util.Log;

public final class Version {

    public static void print() {
        // Catches any Throwable, so logging never fails the caller.
        try {
            Log.d("sdk-log-version", "module: sdk-guard; sdkVersion: 25.5.1; gcid: b2c36ad8ffee74e4ed4cf7db0e4e05ebe97dc4d7");
        } catch (Throwable ignored) {
        }
    }
}
