package com.obterex.sdk.account.login.base;

/**
 * What the login windows share.
 */
public class Constant {

    /**
     * The login types, by the code the account server and the config use.
     */
    public enum LoginType {
        // 账号密码登录
        KEY_LOGIN_TYPE_ACCOUNT(114),
        // 微信登录
        KEY_LOGIN_TYPE_WECHAT(11),
        // 手机号登录 (also the phone bind type)
        KEY_LOGIN_TYPE_PHONE(101);

        public final int code;

        LoginType(int code) {
            this.code = code;
        }
    }
}
