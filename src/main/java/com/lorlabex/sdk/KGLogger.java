/*
 * Wraps android.util.Log behind a static switch that is off until setLogEnable(true) is called.
 * Each message gets a prefix: the three-argument methods use a sub-tag supplied by the caller, and
 * the two-argument methods use the caller's file, line and method, read from a fresh stack trace.
 * Public helpers also return the caller's file, method or line, and the current time as text.
 */
package com.lorlabex.sdk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KGLogger {

    /**
     * Defaults to false, so every logging method is a no-op until enabled.
     */
    private static boolean DEBUG = false;

    /**
     * 是否启用LOG
     */
    public static void setLogEnable(boolean debug) {
        DEBUG = debug;
    }

    public static void d(String tag, String subTag, String msg) {
        if (DEBUG) {
            // For example, d("App", "Net", "ok") logs "[Net] >>> ok" under tag App.
            Log.d(tag, "[" + subTag + "] >>> " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, getFileLineMethod() + " >>> " + msg);
        }
    }

    public static void e(String tag, String subTag, String msg) {
        if (DEBUG) {
            Log.e(tag, "[" + subTag + "] >>> " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, getFileLineMethod() + " >>> " + msg);
        }
    }

    public static void i(String tag, String subTag, String msg) {
        if (DEBUG) {
            Log.i(tag, "[" + subTag + "] >>> " + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, getFileLineMethod() + " >>> " + msg);
        }
    }

    public static void w(String tag, String subTag, String msg) {
        if (DEBUG) {
            Log.w(tag, "[" + subTag + "] >>> " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, getFileLineMethod() + " >>> " + msg);
        }
    }

    private static String getFileLineMethod() {
        // Index 0 is this method and index 1 is the logging method such as d, so index 2 is the
        // code that called the logger, giving for example "[KGSDK:Main.java|42|onCreate]".
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];
        StringBuilder toStringBuffer
                = new StringBuilder("[").append("KGSDK:")
                .append(traceElement.getFileName()).append("|")
                .append(traceElement.getLineNumber()).append("|")
                .append(traceElement.getMethodName())
                .append("]");
        return toStringBuffer.toString();
    }

    public static String getLineMethod() {
        // Index 2 here is the caller of whoever called getLineMethod, not the direct caller, for
        // example "[42 | onCreate]".
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];
        StringBuilder toStringBuffer = new StringBuilder("[").append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]");
        return toStringBuffer.toString();
    }

    /**
     * 返回文件名
     */
    public static String _FILE_() {
        // Index 1 is the direct caller, as in _FUNC_ and _LINE_.
        return ((new Exception()).getStackTrace())[1].getFileName();
    }

    /**
     * 返回方法名
     */
    public static String _FUNC_() {
        // Index 1 is the method that called _FUNC_, because index 0 is _FUNC_ itself.
        return ((new Exception()).getStackTrace())[1].getMethodName();
    }

    /**
     * 返回行号
     */
    public static int _LINE_() {
        return ((new Exception()).getStackTrace())[1].getLineNumber();
    }

    public static String _TIME_() {
        Date currentDate = new Date();
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; output uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(currentDate);
    }
}
