package com.obterex.sdk.account.utils;

import android.os.SystemClock;

/**
 * Guards the account windows' buttons against repeated taps.
 */
public final class FPClickUtils {

    private static final long MIN_INTERVAL_MS = 500;
    private static long sLastClick = -MIN_INTERVAL_MS;

    private FPClickUtils() {
    }

    /**
     * True when the last counted click was less than 500 ms ago; otherwise this click is counted.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClick < MIN_INTERVAL_MS) {
            return true;
        }
        sLastClick = now;
        return false;
    }
}
