/*
 * Wraps android.util.Log behind one tag and one static on/off switch, with verbose, debug, info,
 * warn and error helpers that each return at once while the switch is off. The verbose, debug and
 * info helpers and the plain-string warn go through log, which splits long text into
 * 4000-character pieces and routes each piece by priority through switchLog. The other warn
 * helpers and all error helpers call Log directly without splitting. The overloads taking a format
 * and arguments first fill brace placeholders through format, which also renders Throwable
 * arguments as full stack traces.
 */
package com.milavia.sdk.base.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class FunLog {
    public static final String TAG = "F+Sdk";
    /**
     * Every helper checks this before doing any work, including formatting; it starts true, so
     * output is on until setLogEnable(false) runs.
     */
    private static boolean DEBUG = true;

    // Maximum characters per log line
    private static final int CHUNK_SIZE = 4000;

    /**
     * Switch the log in SDK (default is open)
     *
     * @param enable is enable
     */
    public static void setLogEnable(boolean enable) {
        FunLog.DEBUG = enable;
        // Both switches get the same value, but only configDebug records that a value was ever
        // given, since DEBUG already starts at true.
        FunLog.configDebug = enable;
    }

    /**
     * The log switch as the config set it (FunSdk.setLogEnable); null while nothing has set it.
     */
    private static Boolean configDebug;

    public static Boolean isConfigDebug() {
        return configDebug;
    }


    //helpers for print
    public static void v(String str) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.VERBOSE, str);
        }
    }

    public static void v(String format, Object... params) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.VERBOSE, FunLog.format(format, params));
        }
    }

    public static void d(String s) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.DEBUG, s);
        }
    }

    public static void d(String format, Object... params) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.DEBUG, FunLog.format(format, params));
        }
    }

    public static void i(String str) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.INFO, str);
        }
    }

    public static void i(String format, Object... params) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.INFO, FunLog.format(format, params));
        }
    }

    public static void w(String str) {
        if (FunLog.DEBUG) {
            FunLog.log(Log.WARN, str);
        }
    }

    /**
     * The throwable goes to Log.w, so the platform appends its stack trace; the message is not
     * split into chunks.
     */
    public static void w(String msg, Throwable e) {
        if (FunLog.DEBUG) {
            Log.w(FunLog.TAG, msg, e);
        }
    }

    /**
     * Formats first, then logs in a single call without chunking, unlike w(String).
     */
    public static void w(String format, Object... params) {
        if (FunLog.DEBUG) {
            Log.w(FunLog.TAG, FunLog.format(format, params));
        }
    }

    /**
     * Error output goes straight to Log.e, so a message above 4000 characters is not split here.
     */
    public static void e(String str) {
        if (FunLog.DEBUG) {
            Log.e(FunLog.TAG, str);
        }
    }

    public static void e(String msg, Throwable e) {
        if (FunLog.DEBUG) {
            Log.e(FunLog.TAG, msg, e);
        }
    }

    public static void e(String format, Object... params) {
        if (FunLog.DEBUG) {
            Log.e(FunLog.TAG, FunLog.format(format, params));
        }
    }

    /**
     * A null message is dropped. Text shorter than 4000 characters prints as one line. Longer
     * text, e.g. 9000 characters, prints as [0,4000), [4000,8000) and [8000,9000), with Math.min
     * clamping the end so the last piece is shorter.
     */
    private static void log(int priority, String str) {
        if (str == null) {
            return;
        }

        int length = str.length();
        if (length < FunLog.CHUNK_SIZE) {
            FunLog.switchLog(priority, str);
            return;
        }
        // Print long messages in chunks
        int offset = 0;
        while (offset < length) {
            try {
                FunLog.switchLog(priority, str.substring(offset, Math.min(length - offset, FunLog.CHUNK_SIZE) + offset));
                offset += FunLog.CHUNK_SIZE;
            } catch (Exception e) {
                // If printing a piece throws, the whole message is reported once as a warning with
                // the exception, and the remaining pieces are skipped.
                Log.w(FunLog.TAG, "[FunLog|log] print log info failed: " + str, e);
                return;
            }
        }
    }

    private static void switchLog(int priority, String str) {
        switch (priority) {
            case Log.ERROR:
                Log.e(FunLog.TAG, str);
                break;
            case Log.WARN:
                Log.w(FunLog.TAG, str);
                break;
            case Log.INFO:
                Log.i(FunLog.TAG, str);
                break;
            case Log.DEBUG:
                Log.d(FunLog.TAG, str);
                break;
            case Log.VERBOSE:
                Log.v(FunLog.TAG, str);
                break;
            // Priorities other than these five, such as Log.ASSERT, print nothing.
            default:
                break;
        }
    }


    /**
     * A null or empty format, or no arguments, returns the format unchanged. Otherwise openIndex
     * tracks the latest '{', index counts the '}' seen since the last replacement, and lastIndex
     * marks where uncopied text begins. Text inside the braces is ignored, so "{}" and "{0}"
     * behave alike. Example: "a{}b{x}c" with 1 and 2 gives "a1b2c".
     */
    private static String format(String format, Object... params) {
        String result;
        try {
            if (TextUtils.isEmpty(format) || (params.length == 0)) {
                result = format;
            } else {
                StringBuilder sb = new StringBuilder(format.length() * 2);

                int index = 0;
                int paramIndex = 0;
                int openIndex = -1;
                int closeIndex = 0;

                int formatLength = format.length();
                int lastIndex = 0;
                // Replace each "{...}" placeholder with the next parameter
                for (int i = 0; i < formatLength; ++i) {
                    char ch = format.charAt(i);
                    if (ch == '{') {
                        openIndex = i;
                    } else if (ch == '}') {
                        index++;
                        closeIndex = i;
                    }

                    // A brace closes a placeholder only after an opening brace since the last one
                    if ((index > 0) && (closeIndex > openIndex) && (openIndex >= lastIndex)) {
                        sb.append(format, lastIndex, openIndex);
                        // With more placeholders than arguments this index runs past the array;
                        // the catch below then logs a warning and returns an empty string.
                        Object obj = params[paramIndex];
                        // A Throwable goes on a new line as its full stack trace rather than its
                        // toString.
                        if (obj instanceof Throwable) {
                            sb.append('\n');
                            sb.append(FunLog.getStackTrace((Throwable) obj));
                        } else {
                            sb.append(obj);
                        }
                        paramIndex++;
                        lastIndex = closeIndex + 1;
                        index = 0;
                    }
                }
                sb.append(format, lastIndex, format.length());

                // Append the parameters that had no placeholder
                if (paramIndex < params.length) {
                    sb.append("\n--------------------------------------------------\n");
                    for (; paramIndex < params.length; ++paramIndex) {
                        Object obj = params[paramIndex];
                        if (obj instanceof Throwable) {
                            sb.append('\n');
                            sb.append(FunLog.getStackTrace((Throwable) obj));
                        } else {
                            sb.append(" $<");
                            sb.append(obj);
                            sb.append('>');
                        }
                    }
                }

                result = sb.toString();
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(format.length() * 2);

            sb.append("[FunLog|format] str format failed: ");
            sb.append(format);
            sb.append('#');
            for (Object obj : params) {
                sb.append(obj);
                sb.append('|');
            }

            // FunLog.w(String, Throwable) does not format, so reporting this failure cannot call
            // back into format.
            FunLog.w(sb.toString(), e);
            // The caller then prints an empty message at its priority.
            result = "";
        }

        return result;
    }

    private static String getStackTrace(Throwable t) {
        Throwable cause = t;
        do {
            if (cause == null)
                break;

            cause = cause.getCause();
        } while (true);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the throwable and its cause chain into the StringWriter, whose
        // text is returned.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

}
