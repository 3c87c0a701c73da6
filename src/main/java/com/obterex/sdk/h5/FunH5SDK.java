package com.obterex.sdk.h5;

import android.content.Context;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;

/**
 * The H5 pages' SDK: its init gives the milavia base the app context when the host has not.
 */
public final class FunH5SDK {
    private static FunH5SDK instance;

    public static synchronized FunH5SDK getInstance() {
        if (instance == null) {
            instance = new FunH5SDK();
        }
        return instance;
    }

    public void init(Context context) {
        FunLog.i("[FunH5SDK|init] context: {0}", context);
        if (context != null && FunSdk.getAppContext() == null) {
            FunSdk.setAppContext(context.getApplicationContext());
        }
    }
}
