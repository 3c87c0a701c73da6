/*
 * Only logs the request code, permissions and grant results, and does so only while KGLog debug is
 * on; nothing is stored or forwarded.
 */
package com.lorlabex.tools;

import java.util.Arrays;

/**
 * Receives the host activity's runtime-permission results.
 */
public final class KGPermissions {

    private KGPermissions() {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        KGLog.i("[sdk-log-tools]", "[KGPermissions|onRequestPermissionsResult]==> code:", requestCode,
                ", permissions:", Arrays.toString(permissions), ", results:", Arrays.toString(grantResults));
    }
}
