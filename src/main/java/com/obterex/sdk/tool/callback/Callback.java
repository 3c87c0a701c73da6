package com.obterex.sdk.tool.callback;

/**
 * Result of a tool request: the value on success, or an error code and message.
 */
public interface Callback<T> {
    void callback(T t);

    void onFail(int errCode, String errMsg);
}
