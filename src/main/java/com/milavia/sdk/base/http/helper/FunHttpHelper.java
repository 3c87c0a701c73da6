/*
 * Sends a FunRequest through the lorlabex KGRequest: a null JSON body makes it a GET, any other
 * body a POST sent as application/json. KGRequest's success and error callbacks both end in
 * answer(), which turns an answer without an HTTP status (code -1) into a FunHttpException failure
 * and any status into a FunResponse. The callback runs on the UI thread because backOnThread() is
 * never called.
 */
package com.milavia.sdk.base.http.helper;

import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;
import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.FunCallback;

/**
 * Sends FunRequests: hands on to the lorlabex tools' KGRequest, which runs the request on a worker
 * thread and answers on the UI thread.
 */
public final class FunHttpHelper {

    private FunHttpHelper() {
    }

    public static void send(FunRequest request, FunCallback callback) {
        // With no retryCount or backupUrls set, KGRequest makes one attempt on this one URL.
        KGRequest kgRequest = new KGRequest().url(request.url()).timeout(request.timeout());
        if (request.jsonBody() == null) {
            kgRequest.get();
        } else {
            kgRequest.post().body(new KGRequestBody().json(request.jsonBody()));
        }
        kgRequest.callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                answer(response);
            }

            @Override
            public void onError(KGResponse response) {
                answer(response);
            }

            // Both paths end here, so a 404 or 500 still reaches onResponse; the caller checks
            // isSuccessful().
            private void answer(KGResponse response) {
                // Without a callback the request is still sent, and its result is dropped.
                if (callback == null) {
                    return;
                }
                // KGRequest gives -1 when no HTTP answer came
                if (response.code() == -1) {
                    callback.onFailure(new FunHttpException(request.url(), response.message()));
                } else {
                    callback.onResponse(new FunResponse(response.code(), response.message(), response.string()));
                }
            }
        }).start();
    }
}
