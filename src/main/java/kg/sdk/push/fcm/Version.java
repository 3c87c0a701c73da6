/*
 * Writes one debug log line under the shared version tag giving this push module's name, SDK
 * version and gcid, ignoring any Throwable raised.
 */
package kg.sdk.push.fcm;

import androidx.annotation.Keep;

@Keep
public final class Version{
    /**
     * FCM推送sdk
     * */
    public static void print() {
        try {
            String tag = "sdk-log-version";
            String msg = "module: sdk-push-fcm; sdkVersion: 24.11.0; gcid: ff1b54b7df9076203e7db00609621d09e02448d9";
            android.util.Log.d(tag, msg);
        } catch (Throwable ex) {
        }
    }
}
