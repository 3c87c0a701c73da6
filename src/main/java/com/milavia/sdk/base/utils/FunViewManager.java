package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.interfaces.IFunView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows IFunViews over the game (in the activity's content view) and keeps those attached, by
 * group and id. Each attach and detach is told to the registered ViewLifecycleCallbacks (the host's
 * window manager). Used on the UI thread.
 */
public final class FunViewManager {

    /**
     * Told of each IFunView attached to (addView) or detached from (removeView) the window.
     */
    public interface ViewLifecycleCallback {
        void addView(IFunView view);

        void removeView(IFunView view);
    }

    private static final List<IFunView> sViews = new ArrayList<>();
    private static final List<ViewLifecycleCallback> sCallbacks = new ArrayList<>();

    private FunViewManager() {
    }

    public static synchronized void registerViewLifecycleCallbacks(ViewLifecycleCallback callback) {
        if (callback != null && !sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }

    private static synchronized List<ViewLifecycleCallback> callbacks() {
        return new ArrayList<>(sCallbacks);
    }

    /**
     * Adds the view to the activity's content view: at once on the UI thread (a caller may add
     * another view right after), posted from other threads.
     */
    public static void showView(IFunView view) {
        if (view == null) {
            return;
        }
        ThreadUtil.runOnUI(() -> {
            Activity activity = FunSdk.getActivity();
            View real = view.viewImpl();
            if (activity == null || real.getParent() != null) {
                FunLog.w("[FunViewManager|showView] not shown: {0} # {1}", view.getGroupId(), view.getViewId());
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            ViewGroup.LayoutParams lp = real.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            content.addView(real, lp);
            FunLog.d("[FunViewManager|showView] {0} # {1}", view.getGroupId(), view.getViewId());
        });
    }

    /**
     * Closes every shown view of that group.
     */
    public static void closeAllView(String groupId) {
        for (IFunView view : views()) {
            if (same(groupId, view.getGroupId())) {
                view.closeCurrentView();
            }
        }
    }

    /**
     * The shown views of that group, bottom first.
     */
    public static List<IFunView> getViews(String groupId) {
        List<IFunView> result = new ArrayList<>();
        for (IFunView view : views()) {
            if (same(groupId, view.getGroupId())) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Called when a view is attached to the window.
     */
    public static void add(IFunView view) {
        synchronized (FunViewManager.class) {
            if (sViews.contains(view)) {
                return;
            }
            sViews.add(view);
        }
        for (ViewLifecycleCallback callback : callbacks()) {
            callback.addView(view);
        }
    }

    /**
     * Called when a view is detached from the window.
     */
    public static void remove(IFunView view) {
        synchronized (FunViewManager.class) {
            if (!sViews.remove(view)) {
                return;
            }
        }
        for (ViewLifecycleCallback callback : callbacks()) {
            callback.removeView(view);
        }
    }

    private static synchronized List<IFunView> views() {
        return new ArrayList<>(sViews);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
