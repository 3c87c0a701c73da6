/*
 * A process-wide singleton that connects a caller's callback to ScreenShotManager and starts
 * watching for screenshots once the image-read permission is held. init ignores a null callback
 * and fails a null activity with code -1. Otherwise it creates the manager on first use, points
 * its listener at the callback, and then either starts at once or requests the permission,
 * starting only when the request reports code 0; any other code goes to onFail. startListen and
 * stopListen do nothing until such an init has created the manager.
 */
package com.obterex.sdk.tool.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.obterex.sdk.tool.callback.Callback;
import com.obterex.sdk.tool.util.PermissionUtils;

public class ScreenShotHelper {

    private static ScreenShotHelper screenShot;
    private ScreenShotManager manager = null;

    public static synchronized ScreenShotHelper getInstance() {
        if (null == screenShot) {
            screenShot = new ScreenShotHelper();
        }
        return screenShot;
    }

    public void init(Activity activity, Callback<String> callBack) {
        if (null == activity) {
            if (null != callBack) {
                callBack.onFail(-1, "activity is null");
            }
            return;
        }
        if (callBack != null) {
            if (manager == null) {
                manager = ScreenShotManager.newInstance(activity);
            }
            // The listener is replaced on every init, so the latest callback receives all later
            // screenshots.
            manager.setListener(callBack::callback);
            String permission = getReadImagePermissions(activity);
            if (!checkSelfPermission(activity, permission)) {
                PermissionUtils.checkOrRequestPermissions(activity, new String[]{permission}, (resultCode, resultMessage) -> {
                    if (resultCode != 0) {
                        callBack.onFail(resultCode, resultMessage);
                    } else {
                        startListen();
                    }
                });
            } else {
                startListen();
            }
        }

    }

    public void startListen() {
        if (manager != null) {
            manager.startListen();
        }
    }

    public void stopListen() {
        if (manager != null) {
            manager.stopListen();
        }
    }

    private static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String getReadImagePermissions(Context context) {
        // Android 13 or later with an app that targets 13 or higher uses the media-images
        // permission; every other case, e.g. an app targeting 32 on Android 14, asks for
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }
}
