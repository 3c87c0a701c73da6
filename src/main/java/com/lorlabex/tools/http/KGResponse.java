package com.lorlabex.tools.http;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * Description: 请求结果
 */
public final class KGResponse {

    private final String mUrl;
    private final int mCode;
    private final String mMessage;
    private final String mBody;

    KGResponse(String url, int code, String message, String body) {
        this.mUrl = url;
        this.mCode = code;
        this.mMessage = message == null ? "" : message;
        this.mBody = body == null ? "" : body;
    }

    /**
     * The HTTP status, or -1 when no answer came (connection error, timeout, bad URL).
     */
    public int code() {
        return mCode;
    }

    /**
     * The HTTP reason phrase, or the exception text when no answer came. Never null.
     */
    public String message() {
        return mMessage;
    }

    /**
     * The body as UTF-8 text; "" when there was none. Never null.
     */
    public String string() {
        return mBody;
    }

    /**
     * Never null: a body that is not a JSON object gives an empty JSONObject.
     */
    public JSONObject toJSONObject() {
        return JsonUtil.buildJSONObject(mBody);
    }

    @Override
    public String toString() {
        return "KGResponse{code=" + mCode +
                ", message=" + mMessage +
                ", url=" + mUrl +
                ", body=" + mBody +
                '}';
    }
}
