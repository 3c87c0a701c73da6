package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.lorlabex.tools.widget.INativeWindow;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Holds the game's current activity (set by the host activity on every lifecycle step) and the
 * common helpers of the SDK modules.
 */
public final class KGTools {

    private static final String TAG = "[sdk-log-tools]";

    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static Context sAppContext;

    private KGTools() {
    }

    public static void setCurrentActivity(Activity activity) {
        if (activity != null) {
            sActivity = new WeakReference<>(activity);
            sAppContext = activity.getApplicationContext();
        }
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    /**
     * The application context of the last activity set, or null before the first one.
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Creates an instance of the named class with its no-argument constructor; null when the class
     * is not in the app or can't be created.
     */
    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            KGLog.w(TAG, "[KGTools|create]==> can't create " + className, e);
            return null;
        }
    }

    public static ViewGroup getActivityContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Adds the window's view over the game, in the activity's content view. A view that is already
     * shown is left where it is.
     */
    public static void showKGView(INativeWindow window) {
        ThreadUtil.runOnUI(() -> {
            Activity activity = getActivity();
            View view = window.getRealView();
            if (activity == null || view.getParent() != null) {
                KGLog.w(TAG, "[KGTools|showKGView]==> no activity or already shown: ", view);
                return;
            }
            getActivityContentView(activity).addView(view);
        });
    }

    /**
     * Takes the web view out of its parent and destroys it. Returns null, for the caller's field.
     */
    public static <T extends WebView> T destroyWebView(ViewGroup parent, T webView) {
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(webView);
            } else if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
        return null;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(StrUtil.toString(str).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void closeIO(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
