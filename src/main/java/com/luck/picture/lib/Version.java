/*
 * Logs this module's name, SDK version and build id at debug level on each call, ignoring any
 * failure.
 */
package com.luck.picture.lib;

import android.util.Log;

public final class Version {

    public static void print() {
        try {
            Log.d("sdk-log-version", "module: sdk-picture-selector; sdkVersion: 24.11.0; gcid: ff1b54b7df9076203e7db00609621d09e02448d9");
        } catch (Throwable e) {
            // ignore
        }
    }
}
