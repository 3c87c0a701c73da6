package com.obterex.sdk.account.utils;

import android.content.Context;
import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.fun_view.FPWebLayoutView;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.ConfigManager;

import java.util.HashMap;

/**
 * The agreement pages, whose addresses come with the account config, in the base's web page.
 */
public final class FPHelper {

    private FPHelper() {
    }

    public static void openPrivacyAgreement(Context context) {
        FPConfig config = ConfigManager.getInstance().getConfig();
        open(context, config == null ? null : config.privacyAgreement);
    }

    public static void openUserAgreement(Context context) {
        FPConfig config = ConfigManager.getInstance().getConfig();
        open(context, config == null ? null : config.userAgreement);
    }

    private static void open(Context context, String url) {
        FunLog.d("[FPHelper|open] {0}", url);
        if (TextUtils.isEmpty(url)) {
            FunLog.w("[FPHelper|open] no agreement page: the config has not loaded");
            return;
        }
        new FPWebLayoutView.Builder(context).show(url, new HashMap<>());
    }
}
