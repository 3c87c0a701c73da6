/*
 * Receives the alarm broadcasts scheduled by KGPush.sendLocalNotification and, only while the app
 * is in background, turns them into a system notification through KGPushUtil.showNotification,
 * copying the fields onto the launch intent for KGPush to read after a tap.
 */
package com.lorlabex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;

public class LocalPushNotify extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // In foreground the alarm is dropped without a notification, and nothing here schedules it
        // again.
        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.d(KGPush._TAG, "[LocalPushNotify|onReceive]==> app in foreground");
            return;
        }
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Only LOCAL_NOTIFICATION_ACTION is handled; the soundName extra is not read, so each
        // local notification uses the default notification sound.
        if (KGPush.LOCAL_NOTIFICATION_ACTION.equals(action)) {
            String title = bundle.getString("title");
            String msg = bundle.getString("message");
            String data = bundle.getString("data");
            KGLog.d_F(KGPush._TAG, "[LocalPushNotify|onReceive]==> t:{0}, m:{1}, d:{2}", title, msg, data);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int icon = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
            icon = (icon == 0) ? applicationInfo.icon : icon;

            Uri soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // KGPush reads these back when the user opens the notification.
                launchIntent.putExtra("name", bundle.getString("name"));
                launchIntent.putExtra("title", title);
                launchIntent.putExtra("message", msg);
                launchIntent.putExtra("data", data);
                // This action is what makes KGPush add isClickNotification to the payload on
                // launch.
                launchIntent.setAction(KGPush.LOCAL_NOTIFICATION_ACTION);
            }
            KGPushUtil.showNotification(context, title, msg, icon, soundUri, launchIntent);
        }
    }
}
