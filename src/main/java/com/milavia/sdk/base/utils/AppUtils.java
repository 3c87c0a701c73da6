package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.milavia.sdk.base.log.FunLog;

/**
 * The app's own facts: its version name and its launcher icon.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The app's version name, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            FunLog.w("[AppUtils|getVersionName] failed", e);
            return "";
        }
    }

    /**
     * The app's icon, or null when it can't be read.
     */
    public static Drawable getIcon(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            FunLog.w("[AppUtils|getIcon] failed", e);
            return null;
        }
    }

    /**
     * The app's icon drawn into a bitmap, or null when it can't be read.
     */
    public static Bitmap getIconBitMap(Context context) {
        Drawable icon = getIcon(context);
        if (icon == null) {
            return null;
        }
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int w = Math.max(1, icon.getIntrinsicWidth());
        int h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        return bitmap;
    }
}
