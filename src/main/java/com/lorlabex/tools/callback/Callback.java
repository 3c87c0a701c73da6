package com.lorlabex.tools.callback;

/**
 * Result of an asynchronous SDK call: callback with the result, or onFail with a code and message.
 */
public interface Callback<T> {

    void callback(T result);

    void onFail(int code, String msg);
}
