/*
 * Static helpers for incoming pushes: handleRemotePush flattens a remote message map into a JSON
 * string, hands it to the registered handler, and, only while the app is in background with a
 * non-empty message, posts a system notification whose tap relaunches the app carrying that JSON
 * under gcm_message with REMOTE_NOTIFICATION_ACTION. showNotification builds and posts the
 * notification for both remote and local pushes and creates the channel on API 26 and above. The
 * two bi methods report a push's arrival and click on a background thread, keyed by its
 * sdk_msg_id.
 */
package com.lorlabex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.bi_helper.BiHelper;

import java.util.Map;

import org.json.JSONObject;

public final class KGPushUtil {
    /**
     * The handler gets the payload first, even in foreground and even when data is empty, which
     * yields "{}"; the try block keeps a failing handler from stopping the notification step.
     */
    public static void handleRemotePush(Context context, Map<String, String> data) {
        String notificationMsg = null;
        try {
            JSONObject jsonObject = new JSONObject();
            if (data != null && !data.isEmpty()) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    JsonUtil.put(jsonObject, entry.getKey(), entry.getValue());
                }
            }
            notificationMsg = jsonObject.toString();
            if (KGPush.Impl() != null && KGPush.Impl().getPushHandler() != null) {
                KGPush.PushNotificationHandler pushNotificationHandler = KGPush.Impl().getPushHandler();
                pushNotificationHandler.receivePushNotificationMessage(notificationMsg);
            }
        } catch (Exception e) {
            KGLog.w(KGPush._TAG, "[KGPushUtil|handleRemotePush] receive push notification msg failed", e);
        }

        if (KGActivityLifecycle.isAppInForeground) {
            KGLog.d(KGPush._TAG, "[KGPushUtil|handleRemotePush] isAppInForeground: true, don't show notification");
            return;
        }

        // A null map or a missing or empty message returns here, so the later data.get calls only
        // run on a non-null map.
        String msg = data == null ? null : data.get("message");
        if (TextUtils.isEmpty(msg)) {
            KGLog.d(KGPush._TAG, "[KGPushUtil|handleRemotePush] msg is null");
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Looks for an optional drawable named kg_gcm_icon in the app package; getIdentifier
        // returns 0 when it is absent, and the app icon is used instead.
        int icon = context.getResources().getIdentifier("kg_gcm_icon", "drawable", context.getPackageName());
        icon = (icon == 0) ? applicationInfo.icon : icon;

        Uri soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The launch intent carries the full JSON payload, which KGPush reads back from this extra
        // and action after the tap; with no launcher activity it stays null and is passed on as
        // null.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.putExtra("gcm_message", notificationMsg);
            launchIntent.setAction(KGPush.REMOTE_NOTIFICATION_ACTION);
        }
        showNotification(context, data.get("title"), msg, icon, soundUri, launchIntent);
    }

    /**
     * Returns early for the device exclusion and for empty messages, and a blank title falls back
     * to the app label. On API 26 and above the builder uses the package name as channel id, and
     * the channel with that id is created right before notify.
     */
    public static void showNotification(Context context, String title, String msg, int smallIcon, Uri soundUri, Intent notificationIntent) {
        if (inAndroidNDeviceBlackList()) {
            KGLog.d(KGPush._TAG, "[KGPushUtil|showNotification] in android n device black list, don't show");
            return;
        }

        if (TextUtils.isEmpty(msg)) {
            KGLog.d(KGPush._TAG,  "[KGPushUtil|showNotification] msg is empty");
            return;
        }

        try {
            KGLog.d_F(KGPush._TAG, "[KGPushUtil|showNotification] t:{0}, m:{1}, s:{2}", title, msg, soundUri);
            // The truncated uptime in milliseconds is both the PendingIntent request code and the
            // notification id, so notifications posted in different milliseconds neither replace
            // each other nor share a tap intent; e.g. 86400000 ms of uptime gives id 86400000.
            // FLAG_ONE_SHOT lets the tap intent fire once.
            int id = (int) SystemClock.elapsedRealtime();
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, id, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (TextUtils.isEmpty(title)) {
                title = applicationInfo.loadLabel(context.getPackageManager()).toString();
            }
            Notification notification;
            // The two branches differ only in the channel id given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context, context.getPackageName())
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .build();
            } else {
                notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(soundUri)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                        .build();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Recreating an existing channel is harmless, but Android keeps an existing channel's
            // importance, lights, vibration and sound, so changes here reach only installs where
            // the channel does not exist yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The user-visible name of the channel.
                CharSequence name = "Notification";
                // The user-visible description of the channel.
                String description = "LorlaBex Games";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(context.getPackageName(), name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            KGLog.e(KGPush._TAG, "[KGPushUtil|showNotification] show notification failed", e);
        }
    }

    /**
     * True only on API 24 when the model name contains the given text; showNotification then posts
     * nothing.
     */
    private static boolean inAndroidNDeviceBlackList() {
        // Android N (API 24) on Galaxy Tab models is skipped
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N && Build.MODEL.contains("Galaxy Tab");
    }

    /**
     * Reports a remote message's arrival on a background thread; a null or empty map sends
     * nothing, a missing sdk_msg_id is sent as an empty string, and errors from sendBi are logged,
     * not rethrown.
     */
    public static void biReceivedRemoteMessage(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        ThreadUtil.start(() -> {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "event",           "sdk_push_info");
            JsonUtil.put(jsonObject, "bi_tag",          "core");
            JsonUtil.put(jsonObject, "sdk_service",     "push");
            JsonUtil.put(jsonObject, "push_info_type",  "info_arrived");
            Object msgId = data.get("sdk_msg_id");
            JsonUtil.put(jsonObject, "push_msg_id",     msgId == null ? "" : msgId);
            try {
                BiHelper.sendBi(jsonObject);
            } catch (Throwable e) {
                Log.w("[sdk-log]", "KGPushUtil.biReceivedRemoteMessage fail", e);
            }
        });
    }

    /**
     * Same event shape as the arrival report but with info_click and the id read from the tapped
     * payload's JSON; KGPush calls it when handling a remote-notification launch.
     */
    public static void biClickPushNotification(JSONObject pushInfo) {
        if (pushInfo == null) {
            return;
        }
        ThreadUtil.start(() -> {
            JSONObject jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "event",           "sdk_push_info");
            JsonUtil.put(jsonObject, "bi_tag",          "core");
            JsonUtil.put(jsonObject, "sdk_service",     "push");
            JsonUtil.put(jsonObject, "push_info_type",  "info_click");
            JsonUtil.put(jsonObject, "push_msg_id",     pushInfo.optString("sdk_msg_id", ""));
            try {
                BiHelper.sendBi(jsonObject);
            } catch (Throwable e) {
                Log.w("[sdk-log]", "KGPushUtil.biClickPushNotification fail", e);
            }
        });
    }
}
