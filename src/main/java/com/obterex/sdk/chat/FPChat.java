/*
 * Static entry points that hand an Activity to ChatUtil, then use that stored Activity for
 * notification and permission checks, so init should run before the other calls.
 */
package com.obterex.sdk.chat;

import android.app.Activity;

import androidx.core.app.NotificationManagerCompat;

import com.obterex.sdk.chat.util.ChatUtil;

public class FPChat {
    public static void init(Activity activity) {
        ChatUtil.setActivity(activity);
    }

    public static void initNotification() {
        ChatUtil.initNotification();
    }

    public static boolean isNotificationsEnabled() {
        // Any exception, such as one from a missing stored Activity, is reported as notifications
        // disabled instead of propagating.
        try {
            return NotificationManagerCompat.from(ChatUtil.getActivity()).areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNeedRequestPermissions(int key, String msg, String okMsg, String cancelMsg, boolean needRequest) {
        Activity activity = ChatUtil.getActivity();
        // Without a stored Activity nothing can be checked, so true is returned, meaning the
        // permissions still need requesting.
        if (activity == null) {
            return true;
        }
        String[] permissions = ChatUtil.getPermissions(key);
        return ChatUtil.isNeedRequestPermissions(activity, permissions, msg, okMsg, cancelMsg, needRequest);
    }

    public static boolean isNeedRequestPermissions(String[] permissions, String msg, String okMsg, String cancelMsg, boolean needRequest) {
        Activity activity = ChatUtil.getActivity();
        // A null or empty permission list gets the same true answer as a missing Activity.
        if (activity == null || permissions == null || permissions.length == 0) {
            return true;
        }
        return ChatUtil.isNeedRequestPermissions(activity, permissions, msg, okMsg, cancelMsg, needRequest);
    }

}
