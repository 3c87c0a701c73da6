/*
 * Checks runtime permissions and, when any is missing, starts PermissionAcitivity with the whole
 * array. The callback goes into a static field that the activity reads back through
 * getPermissionCallback, so only the latest request's callback is held, and a second request made
 * before the first answers replaces it.
 */
package com.obterex.sdk.tool.util;

import android.app.Activity;
import android.content.Intent;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.tool.activity.PermissionAcitivity;
import com.obterex.sdk.tool.callback.PermissionCallback;
import com.obterex.sdk.tool.thread.ThreadUtil;

public final class PermissionUtils {

    private static PermissionCallback sPermissionCallback;

    private PermissionUtils() {
    }

    /**
     * Answers code 0 at once when every permission is granted; otherwise PermissionAcitivity asks
     * the player and answers through the callback kept here.
     */
    public static void checkOrRequestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // An empty array leaves granted true and answers code 0 at once.
        boolean granted = true;
        for (String permission : permissions) {
            if (!FPTool.hasPermission(activity, permission)) {
                granted = false;
                break;
            }
        }
        if (granted) {
            // Here the callback runs on the caller's thread, before this method returns.
            callback.onResult(0, "success");
            return;
        }
        FunLog.i("[PermissionUtils|checkOrRequestPermissions]==> request: {0}", java.util.Arrays.toString(permissions));
        // Stored before the activity starts, so the activity can find it when it answers.
        sPermissionCallback = callback;
        ThreadUtil.runOnUi(() -> {
            Intent intent = new Intent(activity, PermissionAcitivity.class);
            intent.putExtra(PermissionAcitivity.PERMISSIONS, permissions);
            activity.startActivity(intent);
        });
    }

    public static PermissionCallback getPermissionCallback() {
        // Null until a request has needed the activity.
        return sPermissionCallback;
    }
}
