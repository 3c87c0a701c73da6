package com.obterex.sdk.account.impl;

import android.content.Context;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.bean.FPUser;

/**
 * The current user, kept in the SDK's preferences across starts.
 */
public final class AccountManager {

    private static final String KEY_USER = "fp_account_user";
    private static final AccountManager INSTANCE = new AccountManager();

    private volatile FPUser mUser;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * The current user, or null when nobody is logged in.
     */
    public FPUser getFpUser() {
        return mUser;
    }

    /**
     * Reads the user the last start stored.
     */
    public void restore() {
        Context context = FunSdk.getAppContext();
        if (context == null) {
            return;
        }
        mUser = FPUser.fromJson(FunJson.toJObject(FunSPref.getStr(context, KEY_USER, "")));
        FunLog.d("[AccountManager|restore] user: {0}", mUser);
    }

    /**
     * A login (or a refreshed session) succeeded: the user becomes current and is stored.
     *
     * @param context null for the SDK's application context
     */
    public void loginSuccess(Context context, FPUser user) {
        mUser = user;
        store(context, user == null ? "" : user.toJson().toString());
        FunLog.d("[AccountManager|loginSuccess] user: {0}", user);
    }

    /**
     * Forgets the current user, here and in storage.
     */
    public void logout() {
        FunLog.d("[AccountManager|logout] user: {0}", mUser);
        mUser = null;
        store(null, "");
    }

    private static void store(Context context, String value) {
        Context target = context != null ? context : FunSdk.getAppContext();
        if (target != null) {
            FunSPref.putStr(target, KEY_USER, value);
        }
    }
}
