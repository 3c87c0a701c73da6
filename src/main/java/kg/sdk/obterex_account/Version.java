/*
 * Logs a fixed string repeating BuildConfig's SDK_NAME, SDK_VERSION and GCID, under tag
 * sdk-log-version.
 */
package kg.sdk.obterex_account;

import android.util.Log;

public final class Version {

    public static void print() {
        // Catches any Throwable, so logging never fails the caller.
        try {
            Log.d("sdk-log-version", "module: obterex-account; sdkVersion: 25.2.1; gcid: e30a633057db7e25bcb4adefa18a3c9d3a0b730c");
        } catch (Throwable ignored) {
        }
    }
}
