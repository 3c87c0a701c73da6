package com.obterex.sdk.account.impl;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;

/**
 * Keeps the game's pending login callback until a login ends: a login window or the session
 * check sets the login successful, then callLoginAccount hands the callback the current user, once.
 */
public final class CallbackManager {

    private static final CallbackManager INSTANCE = new CallbackManager();

    private FPAccountVerifyCallback mLoginCallback;
    private boolean mLoginSuccess;

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {
        return INSTANCE;
    }

    /**
     * A newer login replaces the pending callback.
     */
    public synchronized void setLoginAccount(FPAccountVerifyCallback callback) {
        mLoginCallback = callback;
        mLoginSuccess = false;
    }

    public synchronized void setLoginAccountSuccess() {
        mLoginSuccess = true;
    }

    /**
     * Hands the pending callback the current user (or -1 when the login did not succeed), once.
     */
    public void callLoginAccount() {
        FPAccountVerifyCallback callback;
        boolean success;
        synchronized (this) {
            callback = mLoginCallback;
            success = mLoginSuccess;
            mLoginCallback = null;
            mLoginSuccess = false;
        }
        FPUser user = AccountManager.getInstance().getFpUser();
        FunLog.d("[CallbackManager|callLoginAccount] success: {0}, user: {1}", success, user);
        if (callback == null) {
            return;
        }
        if (success && user != null) {
            callback.onSuccess(user);
        } else {
            callback.onFail(-1);
        }
    }

    /**
     * Hands the pending callback the error code, once.
     */
    public void callLoginAccountFail(int code) {
        FPAccountVerifyCallback callback;
        synchronized (this) {
            callback = mLoginCallback;
            mLoginCallback = null;
            mLoginSuccess = false;
        }
        FunLog.d("[CallbackManager|callLoginAccountFail] code: {0}", code);
        if (callback != null) {
            callback.onFail(code);
        }
    }
}
