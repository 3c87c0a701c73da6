package com.milavia.sdk.base.utils;

import android.content.Context;

import com.lorlabex.tools.SPUtil;

/**
 * The SDK's shared preferences: hands on to the lorlabex tools' SPUtil.
 */
public final class FunSPref {

    private FunSPref() {
    }

    public static boolean putStr(Context context, String key, String value) {
        return SPUtil.putSync(context, key, value);
    }

    public static String getStr(Context context, String key, String def) {
        return SPUtil.getStr(context, key, def);
    }
}
