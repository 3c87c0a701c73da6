package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Screen sizes and orientation, and resources looked up by name in the app's package.
 */
public final class UIUtil {

    private UIUtil() {
    }

    private static DisplayMetrics metrics() {
        Context context = KGTools.getActivity() != null ? KGTools.getActivity() : KGTools.getAppContext();
        return context.getResources().getDisplayMetrics();
    }

    public static int scWidth() {
        return metrics().widthPixels;
    }

    public static int scHeight() {
        return metrics().heightPixels;
    }

    /**
     * Scale from a landscape design size {long side, short side} to the screen, the smaller of the
     * two ratios so that a design fits either way. A 2560x1440 screen gives 2 for {1280, 720}.
     */
    public static float calculateScale(int[] designSize) {
        int w = scWidth();
        int h = scHeight();
        float longSide = Math.max(w, h);
        float shortSide = Math.min(w, h);
        return Math.min(longSide / designSize[0], shortSide / designSize[1]);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int findColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int findIntId(Context context, String name) {
        return context.getResources().getIdentifier(name, "integer", context.getPackageName());
    }

    /**
     * The named color, or 0 (transparent) when the app has none of that name.
     */
    public static int getColor(Context context, String name) {
        int id = findColorId(context, name);
        return id == 0 ? 0 : context.getResources().getColor(id, context.getTheme());
    }

    /**
     * The named drawable, or null when the app has none of that name.
     */
    public static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    public static boolean isHorScreen(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isVerScreen(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void forceLandscapeScreen(Activity activity) {
        forceScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void forcePortraitScreen(Activity activity) {
        forceScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public static void forceScreenOrientation(Activity activity, int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
