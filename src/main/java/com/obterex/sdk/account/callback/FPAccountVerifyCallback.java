package com.obterex.sdk.account.callback;

import com.obterex.sdk.account.bean.FPUser;

/**
 * The answer of a login, bind, switch or verify: the user, or an error code (-10000 before init,
 * -1000 no answer from the server, else the server's code).
 */
public interface FPAccountVerifyCallback {
    void onSuccess(FPUser user);

    void onFail(int code);
}
