package com.lorlabex.tools.oaid;

import com.lorlabex.tools.oaid.internal.OaidCallback;

/**
 * OAID, the advertising id of Chinese Android vendors, is read through the vendor's MSA service
 * SDK. This build ships no such SDK, so every request fails and callers keep their cached value.
 */
public final class OaidHelper {

    private OaidHelper() {
    }

    public static void getOaid(OaidCallback callback) {
        if (callback != null) {
            callback.onFail("no OAID provider in this build");
        }
    }
}
