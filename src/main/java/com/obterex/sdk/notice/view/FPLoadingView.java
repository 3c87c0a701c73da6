/*
 * Shows a dimmed group with a centred ProgressBar over the current activity, and sShowing holds
 * the one on screen. showView and dismissView both post their work to the UI thread, and a
 * showView made while one is held does nothing.
 */
package com.obterex.sdk.notice.view;

import android.content.Context;
import android.widget.ProgressBar;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;

/**
 * The spinner over the notice page while it loads; one at a time, in the notice group.
 */
public final class FPLoadingView extends FunViewGroup<FPLoadingView> {

    private static FPLoadingView sShowing;

    private FPLoadingView(Context context) {
        super(context);
        // Black at alpha 0x66 (102 of 255), so the page shows through dimmed.
        setBackgroundColor(0x66000000);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(new ProgressBar(context), lp);
    }

    public static void showView() {
        ThreadUtil.runOnUI(() -> {
            if (sShowing != null) {
                return;
            }
            sShowing = new FPLoadingView(FunSdk.getActivity()).setGroupAndViewId("fp-notice", "notice-loading");
            FunViewManager.showView(sShowing);
        });
    }

    public static void dismissView() {
        ThreadUtil.runOnUI(() -> {
            if (sShowing != null) {
                sShowing.closeCurrentView();
                // Cleared after closing so the next showView builds a new spinner.
                sShowing = null;
            }
        });
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // closed with its group
        if (sShowing == this) {
            sShowing = null;
        }
    }
}
