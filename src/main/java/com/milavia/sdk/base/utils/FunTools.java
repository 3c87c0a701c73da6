package com.milavia.sdk.base.utils;

import android.net.Uri;

/**
 * Small helpers of the milavia base.
 */
public final class FunTools {

    private FunTools() {
    }

    /**
     * The URL as a Uri, or def when it is null or can't be parsed.
     */
    public static Uri parseUrl(String url, Uri def) {
        if (url == null) {
            return def;
        }
        try {
            return Uri.parse(url);
        } catch (Exception e) {
            return def;
        }
    }
}
