package com.lorlabex.tools.http;

/**
 * Description: 网络请求回调
 * <p>
 * Called on the UI thread, or on the request's worker thread when the request was built with
 * backOnThread().
 */
public interface Callback {

    /**
     * The server answered with a 2xx status.
     */
    void onResponse(KGResponse response);

    /**
     * Any other status, or no answer at all (then code() is -1 and message() holds the exception).
     */
    void onError(KGResponse response);
}
