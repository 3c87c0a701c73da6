package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.log.FunLog;

/**
 * The milavia base's hold on the host: its activity and application context, the log switch, the
 * BI interface the game's side hands in, and the host's lifecycle, which it logs. The host
 * (FunBaseAgent) sets the activity and forwards the lifecycle.
 */
public final class FunSdk {

    private static Activity sActivity;
    private static Context sAppContext;
    private static BIInterface sBiInterface;

    private FunSdk() {
    }

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    /**
     * The application context; before setAppContext, the activity's.
     */
    public static Context getAppContext() {
        if (sAppContext == null && sActivity != null) {
            return sActivity.getApplicationContext();
        }
        return sAppContext;
    }

    public static void setLogEnable(boolean enable) {
        FunLog.setLogEnable(enable);
    }

    public static void setBiInterface(BIInterface biInterface) {
        sBiInterface = biInterface;
    }

    public static BIInterface getBiInterface() {
        return sBiInterface;
    }

    public static void onStarted() {
        FunLog.d("[FunSdk|onStarted]");
    }

    public static void onResumed() {
        FunLog.d("[FunSdk|onResumed]");
    }

    public static void onPaused() {
        FunLog.d("[FunSdk|onPaused]");
    }

    public static void onStopped() {
        FunLog.d("[FunSdk|onStopped]");
    }

    public static void onDestroyed() {
        FunLog.d("[FunSdk|onDestroyed]");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        FunLog.d("[FunSdk|onActivityResult] requestCode: {0}, resultCode: {1}", requestCode, resultCode);
    }
}
