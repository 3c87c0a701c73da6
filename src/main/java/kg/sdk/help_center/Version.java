/*
 * Writes one debug log line under the tag "sdk-log-version" naming this module, its SDK version
 * and gcid, and swallows any Throwable so the call never fails.
 */
package kg.sdk.help_center;

import androidx.annotation.Keep;

@Keep
public final class Version{
    public static void print() {
        try {
            String tag = "sdk-log-version";
            String msg = "module: sdk-help-center; sdkVersion: 25.13.2; gcid: 49b10a5522c2e6e6939a66e24fba6ecaabc9aaa1";
            android.util.Log.d(tag, msg);
        } catch (Throwable ex) {
        }
    }
}
