package com.obterex.sdk.account.login.listener;

import com.obterex.sdk.account.login.base.Constant;

/**
 * What the password window asks of its model.
 */
public interface OnPwdListener {

    void onPwdLogin(String account, String pwd);

    /**
     * A login type of the window's third-party row was tapped.
     */
    void onThirdLogin(Constant.LoginType type);
}
