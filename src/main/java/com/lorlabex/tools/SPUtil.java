/*
 * Reads and writes strings in one private preferences file, named by SP_NAME and fetched again on
 * every call through sp. getStr without a default gives null for a missing key, and putSync
 * returns commit's success flag.
 */
package com.lorlabex.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences.
 */
public final class SPUtil {

    private static final String SP_NAME = "kg_sdk_sp";

    private SPUtil() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        return getStr(context, key, null);
    }

    public static String getStr(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    /**
     * Written to disk before it returns.
     */
    public static boolean putSync(Context context, String key, String value) {
        return sp(context).edit().putString(key, value).commit();
    }
}
