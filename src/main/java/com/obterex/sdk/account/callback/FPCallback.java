package com.obterex.sdk.account.callback;

/**
 * A success-or-failure callback: S on success, F on failure, both returning R.
 */
public interface FPCallback<S, F, R> {
    R onSuccess(S s);

    R onFail(F f);
}
