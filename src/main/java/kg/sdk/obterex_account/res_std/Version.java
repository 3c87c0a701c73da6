/*
 * Writes one debug log line under the shared version tag with this module's name, SDK version and
 * gcid, ignoring any Throwable raised while logging.
 */
package kg.sdk.obterex_account.res_std;

import androidx.annotation.Keep;

@Keep
public final class Version{
    public static void print() {
        try {
            String tag = "sdk-log-version";
            String msg = "module: obterex-account-res-std; sdkVersion: 24.14.0; gcid: 3d9b4a31369b0830eec3a980919b6e5726187b7d";
            android.util.Log.d(tag, msg);
        } catch (Throwable ex) {
        }
    }
}
