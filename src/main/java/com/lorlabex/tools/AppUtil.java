/*
 * Ends or restarts the running process. exitApp kills it at once, or after a delay on a new
 * thread. restart builds the launch intent for KGTools.pkgName, hands it and the current process
 * id to KillerActivity, then finishes the current activity.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.lorlabex.tools.activity.KillerActivity;

final public class AppUtil {
    private AppUtil() {}

    /**
     * Extra keys under which restart passes the process id and the launch intent to
     * KillerActivity.
     */
    public static final String K_MAIN_PROCESS_PID = "main_process_pid";
    public static final String K_START_INTENT = "start_intent";

    public static void exitApp() {
        // 防止异常闪退
        try {
            Log.d("core.bridge", "[AppUtil] start Process killProcess");
            System.out.println("[AppUtil] start Process killProcess");
            // killProcess on the own pid normally ends the process here. System.exit is reached
            // only if it returns, and any throwable is logged instead of escaping.
            Process.killProcess(Process.myPid());
            Log.d("core.bridge", "[AppUtil] start System exit");
            System.out.println("[AppUtil] start System exit");
            System.exit(0);
        } catch (Throwable e) {
            Log.e("core.bridge", "System.java.exit failed", e);
            System.err.println("[AppUtil] System.java.exit failed");
        }
    }

    public static void exitApp(long delayTime) {
        new Thread(() -> {
            Log.e("core.bridge", "[AppUtil.exitApp] sleep: " + delayTime);
            // An interrupted sleep lands in the catch, so the app still exits, only sooner than
            // asked.
            try {
                Thread.sleep(delayTime);
                exitApp();
            } catch (Throwable e) {
                exitApp();
            }
        }).start();
    }

    public static void restart() {
        try {
            Activity activity = KGTools.getActivity();

            PackageManager pm = activity.getPackageManager();
            Intent startIntent = pm.getLaunchIntentForPackage(KGTools.pkgName);
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task. If any step
            // throws, for example on a null activity or launch intent, the failure is only logged
            // and nothing is finished.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int pid = Process.myPid();

            Log.d("[sdk-log]", "AppUtil.restart.myPid: " + pid);

            Intent killerIntent = new Intent(activity, KillerActivity.class);

            killerIntent.putExtra(K_MAIN_PROCESS_PID, pid);
            killerIntent.putExtra(K_START_INTENT, startIntent);

            activity.startActivity(killerIntent);
            activity.finish();
        } catch (Throwable e) {
            Log.w("[sdk-log]", "AppUtil.restart: start KillerActivity fail", e);
        }

    }

}
