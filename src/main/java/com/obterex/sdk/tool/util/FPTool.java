/*
 * Holds process-wide Application and Context references and tracks live activities. setApplication
 * registers lifecycle callbacks that add each created activity to a synchronized list and remove
 * it when it is destroyed. getTopActivity reads the last entry of that list. When no context was
 * set, getContext falls back to framework-internal classes. hasPermission wraps the runtime
 * permission check.
 */
package com.obterex.sdk.tool.util;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AppGlobals;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.milavia.sdk.base.log.FunLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FPTool {
    private static final String TAG = "=tool= ";

    private static Application application;
    private static Context context;

    /**
     * Ordered by creation; entries are removed when their activity is destroyed.
     */
    private static final List<Activity> LIST_ACTIVITY = Collections.synchronizedList(new ArrayList<>());

    /**
     * 设置 Context, 防止内存泄露, 变为全局的 Context
     *
     * @param context Context
     */
    public static void setContext(Context context) {
        if (context != null) {
            // Only the application context is kept, so a passed Activity is not held here. A null
            // argument leaves the previous value in place.
            FPTool.context = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        if (context == null) {
            try {
                // Tries AppGlobals first, then ActivityThread. If both fail or throw, context
                // stays null and the next call tries again.
                Application app = AppGlobals.getInitialApplication();
                if (app == null) {
                    app = ActivityThread.currentApplication();
                }
                if (app != null) {
                    context = app;
                }
            } catch (Exception ignored) {
            }
        }
        return context;
    }

    /**
     * 设置 Application
     *
     * @param application Application
     */
    public static void setApplication(final Application application) {
        if (application == null) {
            return;
        }
        // Passing the same instance again returns early, so callbacks are not registered twice. A
        // different Application gets its own registration, and callbacks on the earlier one stay
        // in place.
        if (FPTool.application == application) {
            return;
        }
        FPTool.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LIST_ACTIVITY.add(activity);
                FunLog.i(TAG + "ActivityLife Created:" + activity.getClass());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                FunLog.i(TAG + "ActivityLife Started:" + activity.getClass());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                FunLog.i(TAG + "ActivityLife Resumed:" + activity.getClass());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                FunLog.i(TAG + "ActivityLife Paused:" + activity.getClass());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                FunLog.i(TAG + "ActivityLife Stopped:" + activity.getClass());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                FunLog.i(TAG + "ActivityLife SaveInstanceState:" + activity.getClass());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LIST_ACTIVITY.remove(activity);
                FunLog.i(TAG + "ActivityLife Destroyed:" + activity.getClass());
            }
        });
    }

    /**
     * 检测是否有权限
     *
     * @param context    Activity
     * @param permission Manifest.permission
     * @return 是否已授予权限
     */
    public static boolean hasPermission(Activity context, String permission) {
        boolean result = true;
        try {
            // Below API 23 permissions are granted at install, so result stays true. From API 23
            // on, a null activity yields false, and any thrown error also returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = context != null && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable e) {
            return false;
        }
        return result;
    }

    /**
     * 获取 Application
     */
    public static Application getApplication() {
        return application;
    }

    public static Activity getTopActivity() {
        // The last created activity still alive is the one opened on top of the others.
        return LIST_ACTIVITY.isEmpty() ? null : LIST_ACTIVITY.get(LIST_ACTIVITY.size() - 1);
    }
}
