/*
 * Shows and hides a single floating loading indicator from any thread. The static show and hide
 * calls post their work to the UI thread. There, showInner takes the LoadingImpl window that
 * KGWindowManager already holds, or builds one, then sizes it, places it at a fraction of the
 * screen and hands it to KGTools.showKGView. The instance part stores the animation duration and
 * detaches the view when its window closes, while the size and duration hooks return zero here.
 */
package com.lorlabex.common.view;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lorlabex.common.view.impl.LoadingImpl;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGView;

import kg.sdk.common.view.Version;

public abstract class Loading extends KGView {

    protected long duration;

    static {
        // Runs once, when the class is first initialized.
        Version.print();
    }

    /**
     * l and t are fractions of the screen width and height; passing size 0 makes showInner fall
     * back to the window's defaultSize().
     */
    public static void show(float l, float t, long duration) {
        KGLog.i_F("[sdk-log]", "Loading.show l:{0}, t:{1}, d:{2}", l, t, duration);
        ThreadUtil.runOnUI(() -> showInner(l, t, 0, duration));
    }

    public static void show(float l, float t, int size, long duration) {
        KGLog.i_F("[sdk-log]", "Loading.show l:{0}, t:{1}, d:{2}", l, t, duration);
        ThreadUtil.runOnUI(() -> showInner(l, t, size, duration));
    }

    public static void hide() {
        KGLog.i("[sdk-log]", "Loading.hide");
        ThreadUtil.runOnUI(() -> KGWindowManager.closeWindow(LoadingImpl.class));
    }

    /**
     * Reuses an existing window, so the indicator is detached first and then re-sized and moved
     * rather than duplicated. Example: l = 0.5 on a screen 1080 wide gives leftMargin (int)(1080 *
     * 0.5) = 540. Any exception is logged and swallowed, so a failed show never reaches the
     * caller.
     */
    private static void showInner(float l, float t,int size, long duration) {
        try {
            LoadingImpl loading = (LoadingImpl) KGWindowManager.getNativeWindow(LoadingImpl.class);

            if (null == loading) {
                loading = new LoadingImpl(KGTools.getActivity());
                if(size <= 0) {
                    size = loading.defaultSize();
                }
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(size, size);
                layoutParams.leftMargin = (int) (UIUtil.scWidth() * l);
                layoutParams.topMargin = (int) (UIUtil.scHeight() * t);
                loading.setLayoutParams(layoutParams);
            } else {
                loading.closeCurrentWindow();
                if(size <= 0) {
                    size = loading.defaultSize();
                }
                // The cast requires the reused window to carry MarginLayoutParams, which the
                // branch above gives it when it is built.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) loading.getLayoutParams();
                layoutParams.height = size;
                layoutParams.width = size;
                layoutParams.leftMargin = (int) (UIUtil.scWidth() * l);
                layoutParams.topMargin = (int) (UIUtil.scHeight() * t);
                loading.setLayoutParams(layoutParams);
            }

            loading.setAnimDuration(duration);
            KGTools.showKGView(loading);
        } catch (Exception e) {
            Log.w("[sdk-log]", "[Loading.showInner] show loading failed", e);
        }
    }


    /**
     * Marks the view as neither clickable nor long-clickable.
     */
    public Loading(Activity activity) {
        super(activity);
        setClickable(false);
        setLongClickable(false);
    }

    public void setAnimDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void closeCurrentWindow() {
        // Stops any running animation before removing the view; if the parent is not a ViewGroup,
        // nothing is removed.
        clearAnimation();
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * The base values are zero; showInner calls defaultSize() whenever the caller passes a size of
     * 0 or less.
     */
    public int defaultSize() {
        return 0;
    }

    public int realSize(float size) {
        return 0;
    }

    public long defaultAnimDuration() {
        return 0L;
    }
}
