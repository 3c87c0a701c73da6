/*
 * Static helpers for the chat module, shared through a stored activity that falls back to
 * UnityPlayer.currentActivity when none is set. initNotification creates the chat notification
 * channel once. getPermissions maps the Unity request codes to Android permission lists, and
 * isNeedRequestPermissions checks them and can launch PermissionsActivity to ask. getId supplies
 * unique ints used as request codes. setFullScreen hides the system bars on a window and keeps
 * them hidden.
 */
package com.obterex.sdk.chat.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obterex.sdk.chat.activity.PermissionsActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicInteger;

public class ChatUtil {

    /**
     * The one channel id that initNotification looks up and creates.
     */
    public static final String KEY_CHANNEL_ID = "fp_chat_channel_id";

    /**
     * Codes accepted by getPermissions; any other value makes it return null.
     */
    public static final int UNITY_AUDIO = 1;
    public static final int UNITY_CAMERA = 2;
    public static final int UNITY_IMAGE_READ = 3;
    public static final int UNITY_IMAGE_WRITE = 4;

    private static AtomicInteger sNextGeneratedId;

    private static Activity activity;

    /**
     * A null argument is ignored, so an activity stored earlier is never cleared.
     */
    public static void setActivity(Activity activity) {
        if (activity != null) {
            ChatUtil.activity = activity;
        }
    }

    public static Activity getActivity() {
        // Only consulted while no activity has been stored; any exception from UnityPlayer is
        // swallowed and the method returns null.
        if (ChatUtil.activity == null) {
            try {
                return UnityPlayer.currentActivity;
            } catch (Exception e) {
            }
        }
        return ChatUtil.activity;
    }

    /**
     * Does nothing without an activity or below API 26, where channels do not exist. When the
     * channel already exists, it only cancels the notification tagged with the channel id under id
     * 0 and returns. Otherwise it creates the channel with high importance. Android fixes most
     * channel settings once a channel is created, so changing these lines does not affect installs
     * that already have the channel.
     */
    public static void initNotification() {
        if (getActivity() == null) {
            return;
        }
        final Activity activity = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManagerCompat compat = NotificationManagerCompat.from(activity);
            NotificationChannel channel = compat.getNotificationChannel(KEY_CHANNEL_ID);
            if (channel != null) {
                compat.cancel(channel.getId(), 0);
                return;
            }
            channel = new NotificationChannel(KEY_CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Chat");
            channel.setShowBadge(false);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            compat.createNotificationChannel(channel);
        }
    }

    /**
     * View.generateViewId hands out a new positive int on each call, which PermissionsActivity
     * uses as request codes.
     */
    public static int getId() {
        return View.generateViewId();
    }

    /**
     * From API 28 content extends into the display cutout. The immersive flags are ORed onto the
     * existing ones, and the listener puts them back whenever the system changes visibility, for
     * example when a swipe reveals the bars.
     */
    public static void setFullScreen(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        View decorView = window.getDecorView();
        int uiOption = decorView.getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> decorView.setSystemUiVisibility(uiOption));
        decorView.setSystemUiVisibility(uiOption);
    }

    /**
     * Picks the list by SDK level; for example, UNITY_IMAGE_READ gives three READ_MEDIA
     * permissions on API 33 and later and READ_EXTERNAL_STORAGE below that.
     */
    public static String[] getPermissions(int per) {
        String[] permissions = null;
        switch (per) {
            case UNITY_AUDIO:
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
            case UNITY_CAMERA:
                permissions = new String[]{Manifest.permission.CAMERA};
                break;
            case UNITY_IMAGE_WRITE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                break;
            case UNITY_IMAGE_READ:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }
                break;
        }
        return permissions;
    }

    /**
     * Returns false only when every permission is already granted. A null activity, or a null or
     * empty list, returns true. The first permission not yet granted also returns true, and if
     * isJumpActivity is set, PermissionsActivity is launched first with the whole array. That
     * activity skips the ones already granted.
     */
    public static boolean isNeedRequestPermissions(Activity activity,
                                                   String[] permissions,
                                                   String permissionsMsg,
                                                   String okMsg,
                                                   String cancelMsg,
                                                   boolean isJumpActivity) {
        if (activity == null || permissions == null || permissions.length == 0) {
            return true;
        }
        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(activity, per) != PackageManager.PERMISSION_GRANTED) {
                if (isJumpActivity) {
                    Intent intent = new Intent(activity, PermissionsActivity.class);
                    intent.putExtra(PermissionsActivity.PERMISSIONS_LIST, permissions);
                    intent.putExtra(PermissionsActivity.PERMISSIONS_MSG, permissionsMsg);
                    intent.putExtra(PermissionsActivity.PERMISSIONS_OK_MSG, okMsg);
                    intent.putExtra(PermissionsActivity.PERMISSIONS_CANCEL_MSG, cancelMsg);
                    activity.startActivity(intent);
                }
                return true;
            }
        }
        return false;
    }
}
