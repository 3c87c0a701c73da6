/*
 * Logs a fixed string repeating BuildConfig's SDK_NAME, SDK_VERSION and GCID, under tag
 * sdk-log-version.
 */
package kg.sdk.payment.funpay;

import android.util.Log;

public final class Version {

    public static void print() {
        // Catches any Throwable, so logging never fails the caller.
        try {
            Log.d("sdk-log-version", "module: sdk-payment-funpay; sdkVersion: 25.16.1; gcid: 1185f2320d1315eb1ac06cd8dcd8a707d945e873");
        } catch (Throwable ignored) {
        }
    }
}
