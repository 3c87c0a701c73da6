package com.lorlabex.tools.premission;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission helpers of the tools module.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * The permissions to ask for on this Android version: from Android 13 reading pictures needs
     * READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE, and from Android 14 the user may grant
     * READ_MEDIA_VISUAL_USER_SELECTED (some pictures) instead.
     */
    public static String[] compatiblePermissions(String[] permissions) {
        List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.add(Manifest.permission.READ_MEDIA_IMAGES);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    result.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                }
            } else {
                result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }
}
