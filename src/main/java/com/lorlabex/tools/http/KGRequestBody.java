package com.lorlabex.tools.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description: 请求体, either form fields (add) or a JSON string (json).
 * <p>
 * Field names and values are written as given, not encoded: callers encode what needs it (the
 * Twitter OAuth 1.0 callers pass the signature already encoded with KGHttp.encode).
 */
public final class KGRequestBody {

    private final Map<String, String> mFields = new LinkedHashMap<>();
    private String mJson;

    /**
     * Adds a form field; a null value is sent as an empty one. Fields keep the order they were
     * added in.
     */
    public KGRequestBody add(String name, String value) {
        mFields.put(name, value == null ? "" : value);
        return this;
    }

    /**
     * Makes this a JSON body, sent as application/json; the form fields are then not sent.
     */
    public KGRequestBody json(String json) {
        mJson = json;
        return this;
    }

    boolean isJson() {
        return mJson != null;
    }

    String contentType() {
        return isJson() ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
    }

    /**
     * The form fields as "k1=v1&k2=v2", used for a POST body and for a GET query string.
     */
    String formString() {
        StringBuilder sb = new StringBuilder(128);
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(field.getKey()).append('=').append(field.getValue());
        }
        return sb.toString();
    }

    byte[] bytes() {
        return (isJson() ? mJson : formString()).getBytes(StandardCharsets.UTF_8);
    }
}
