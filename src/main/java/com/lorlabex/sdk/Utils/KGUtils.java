package com.lorlabex.sdk.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.app.NotificationManagerCompat;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Helpers of the core bridge: notch, notification settings, asset config, MIUI pre-install.
 */
public final class KGUtils {

    private static final String TAG = "[sdk-log]";

    private KGUtils() {
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String str) {
        return KGTools.md5(str);
    }

    /**
     * The display cutout of the activity's window, or null (none, before API 28, or not attached).
     */
    private static DisplayCutout cutout(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    public static boolean isNotchScreen(Activity activity) {
        return cutout(activity) != null;
    }

    /**
     * The depth of the notch in pixels: the largest safe inset of the cutout, which is the width it
     * takes from a landscape game. 0 without a notch.
     */
    public static int getNotchWidth(Activity activity) {
        DisplayCutout cutout = cutout(activity);
        if (cutout == null) {
            return 0;
        }
        return Math.max(Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()),
                Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()));
    }

    public static boolean isNotificationEnable(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings (from API 26), or its details page.
     */
    public static void goToSetting(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The text of a file in the app's assets, or null when it can't be read.
     */
    public static String getAssetsJsonConfig(String fileName) {
        try (InputStream in = KGTools.getAppContext().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            KGLog.w(TAG, "[KGUtils|getAssetsJsonConfig]==> can't read " + fileName, e);
            return null;
        }
    }

    /**
     * MIUI answers through its own miui.os.MiuiInit.isPreinstalledPackage; any other system has
     * no such class and gives false.
     */
    public static boolean isMiuiPreinstallApp(String packageName) {
        try {
            Class<?> miuiInit = Class.forName("miui.os.MiuiInit");
            return (Boolean) miuiInit.getMethod("isPreinstalledPackage", String.class).invoke(null, packageName);
        } catch (Throwable e) {
            return false;
        }
    }
}
