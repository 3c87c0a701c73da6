package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.lifecycle.FunLifecycle;
import com.milavia.sdk.base.log.FunLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The milavia base's hold on the host: its activity and application context, the log switch, the
 * BI interface the game's side hands in, and the host's lifecycle, handed on to the registered
 * callbacks. The host (FunBaseAgent) sets the activity and forwards the lifecycle.
 */
public final class FunSdk {

    private static Activity sActivity;
    private static Context sAppContext;
    private static BIInterface sBiInterface;
    private static final Map<Object, FunLifecycle.LifecycleCallback> sLifecycleCallbacks = new LinkedHashMap<>();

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

    /**
     * A callback registered again under the same key replaces the earlier one.
     */
    public static synchronized void registerLifecycleCallback(Object key, FunLifecycle.LifecycleCallback callback) {
        sLifecycleCallbacks.put(key, callback);
    }

    public static synchronized void unregisterLifecycleCallback(Object key) {
        sLifecycleCallbacks.remove(key);
    }

    private static synchronized List<FunLifecycle.LifecycleCallback> callbacks() {
        return new ArrayList<>(sLifecycleCallbacks.values());
    }

    public static void onStarted() {
        FunLog.d("[FunSdk|onStarted]");
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onStarted();
        }
    }

    public static void onResumed() {
        FunLog.d("[FunSdk|onResumed]");
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onResumed();
        }
    }

    public static void onPaused() {
        FunLog.d("[FunSdk|onPaused]");
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onPaused();
        }
    }

    public static void onStopped() {
        FunLog.d("[FunSdk|onStopped]");
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onStopped();
        }
    }

    public static void onDestroyed() {
        FunLog.d("[FunSdk|onDestroyed]");
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onDestroyed();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        FunLog.d("[FunSdk|onActivityResult] requestCode: {0}, resultCode: {1}", requestCode, resultCode);
        for (FunLifecycle.LifecycleCallback callback : callbacks()) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
