package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunResponse;

/**
 * The result of FunHttpHelper.send, on the UI thread.
 */
public interface FunCallback {

    /**
     * The server answered, with any status.
     */
    void onResponse(FunResponse response);

    /**
     * No answer came.
     */
    void onFailure(FunHttpException exception);
}
