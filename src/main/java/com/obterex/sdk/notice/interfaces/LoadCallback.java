package com.obterex.sdk.notice.interfaces;

/**
 * The result of a notice API call.
 */
public interface LoadCallback<T> {
    void onCallback(T result);
}
