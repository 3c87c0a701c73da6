package com.obterex.sdk.account.utils;

import android.content.Context;
import android.widget.Toast;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

/**
 * The account windows' short messages. Posted to the UI thread: some answers (WeChat's) come on
 * a worker thread.
 */
public final class FPToast {

    private FPToast() {
    }

    /**
     * @param isLong shown for the long duration
     */
    public static void show(String msg, boolean isLong) {
        FunLog.d("[FPToast|show] {0}", msg);
        ThreadUtil.runOnUI(() -> {
            Context context = FunSdk.getActivity() != null ? FunSdk.getActivity() : FunSdk.getAppContext();
            if (context == null) {
                return;
            }
            Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }
}
