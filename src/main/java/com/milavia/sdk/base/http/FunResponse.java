package com.milavia.sdk.base.http;

/**
 * The HTTP answer to a FunRequest.
 */
public final class FunResponse {

    private final int mCode;
    private final String mMsg;
    private final String mBody;

    public FunResponse(int code, String msg, String body) {
        mCode = code;
        mMsg = msg == null ? "" : msg;
        mBody = body == null ? "" : body;
    }

    /**
     * A 2xx status.
     */
    public boolean isSuccessful() {
        return mCode >= 200 && mCode < 300;
    }

    public int httpCode() {
        return mCode;
    }

    /**
     * The HTTP reason phrase.
     */
    public String msg() {
        return mMsg;
    }

    /**
     * The body as UTF-8 text, "" when there was none.
     */
    public String bodyString() {
        return mBody;
    }
}
