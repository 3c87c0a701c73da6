package com.lorlabex.tools;

import android.util.Log;

/**
 * SDK log: every message is the concatenation of its parts; the _F variants fill {0}, {1}, ...
 * from their arguments. v/d/i are written only while debug is on (KGSDK.setLogEnable), w/e always.
 * A Throwable passed as the last part is logged with its stack trace.
 */
public final class KGLog {

    private static volatile boolean sDebug = false;

    private KGLog() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isLogD() {
        return sDebug;
    }

    public static boolean isLogI() {
        return sDebug;
    }

    public static void v(String tag, Object... msg) {
        if (sDebug) {
            Log.v(tag, join(msg), throwableOf(msg));
        }
    }

    public static void d(String tag, Object... msg) {
        if (sDebug) {
            Log.d(tag, join(msg), throwableOf(msg));
        }
    }

    public static void i(String tag, Object... msg) {
        if (sDebug) {
            Log.i(tag, join(msg), throwableOf(msg));
        }
    }

    public static void w(String tag, Object... msg) {
        Log.w(tag, join(msg), throwableOf(msg));
    }

    public static void e(String tag, Object... msg) {
        Log.e(tag, join(msg), throwableOf(msg));
    }

    public static void d_F(String tag, String format, Object... args) {
        if (sDebug) {
            Log.d(tag, StrUtil.formatStr(format, args));
        }
    }

    public static void i_F(String tag, String format, Object... args) {
        if (sDebug) {
            Log.i(tag, StrUtil.formatStr(format, args));
        }
    }

    public static void w_F(String tag, String format, Object... args) {
        Log.w(tag, StrUtil.formatStr(format, args));
    }

    private static String join(Object... msg) {
        StringBuilder sb = new StringBuilder();
        if (msg != null) {
            for (Object o : msg) {
                // The throwable goes to the stack trace, not into the text.
                if (!(o instanceof Throwable)) {
                    sb.append(o);
                }
            }
        }
        return sb.toString();
    }

    private static Throwable throwableOf(Object... msg) {
        if (msg != null && msg.length > 0 && msg[msg.length - 1] instanceof Throwable) {
            return (Throwable) msg[msg.length - 1];
        }
        return null;
    }
}
