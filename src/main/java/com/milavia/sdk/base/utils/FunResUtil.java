/*
 * Looks up Android resources by name through Resources.getIdentifier and returns their values or
 * ids; it also generates view ids. getString prefers FunLanguageUtils' locale context, so text
 * follows the language chosen by init, and falls back to the application context. getBool uses the
 * application context, while the color, drawable and layout lookups use the current activity.
 * Missing resources give "", false or 0.
 */
package com.milavia.sdk.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;

import java.util.concurrent.atomic.AtomicInteger;

public final class FunResUtil {

    public static String getString(String name) {
        Context context = FunLanguageUtils.getContext();
        if (context == null) {
            context = FunSdk.getAppContext();
        }
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int stringId = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 when no string by that name exists in this package; that case is
        // logged and "" is returned.
        if (stringId <= 0) {
            FunLog.d("[FunResUtil|getString]==> not found string: {0}", name);
            return "";
        }

        return resources.getString(stringId);
    }

    public static int getColor(String name) {
        Resources resources = FunSdk.getActivity().getResources();
        int colorId = resources.getIdentifier(name, "color", FunSdk.getActivity().getPackageName());
        if (colorId <= 0) {
            // 0 here is also a valid fully transparent color, so a missing name cannot be told
            // apart from one.
            return 0;
        }
        return resources.getColor(colorId);
    }

    public static int getDrawable(String name) {
        // Returns the resource id itself, 0 when absent, not a Drawable.
        return FunSdk.getActivity().getResources().getIdentifier(name, "drawable", FunSdk.getActivity().getPackageName());
    }

    public static boolean getBool(String name) {
        Context context = FunSdk.getAppContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int boolId = resources.getIdentifier(name, "bool", packageName);
        if (boolId <= 0) {
            FunLog.d("[FunResUtil|getBool] not found bool: {0}", name);
            return false;
        }

        return resources.getBoolean(boolId);
    }

    public static int getLayout(String name) {
        return FunSdk.getActivity().getResources().getIdentifier(name, "layout", FunSdk.getActivity().getPackageName());
    }


    private static AtomicInteger sNextGeneratedId;
    public static int generateViewId() {
        // API 17+ uses the framework generator; older versions use a local counter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            if (sNextGeneratedId == null) {
                sNextGeneratedId = new AtomicInteger(1);
            }
            int result;
            int newValue;
            do {
                result = sNextGeneratedId.get();
                newValue = result + 1;
                // Ids cycle through 1 to 16777215, so after 16777215 the next value handed out is
                // 1.
                if (newValue > 16777215) {
                    newValue = 1;
                }
            } while(!sNextGeneratedId.compareAndSet(result, newValue));
            return result;
        }
    }
}
