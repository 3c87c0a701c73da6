package com.milavia.sdk.base.exceptions;

/**
 * A request that got no HTTP answer (no connection, timeout, bad URL).
 */
public class FunHttpException extends Exception {

    private final String mUrl;

    public FunHttpException(String url, String message) {
        super(message);
        mUrl = url;
    }

    /**
     * The request's URL and what went wrong, for the log.
     */
    public String httpInfo() {
        return "url: " + mUrl + ", error: " + getMessage();
    }
}
