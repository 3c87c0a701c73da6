package com.milavia.sdk.base.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request of the milavia base: a GET, or a POST when it has a JSON body. Built with
 * FunRequest.Builder and sent with FunHttpHelper.send.
 */
public final class FunRequest {

    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final String mJsonBody;
    private final int mTimeout;

    private FunRequest(Builder builder) {
        mUrl = builder.url;
        mHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        mJsonBody = builder.jsonBody;
        mTimeout = builder.timeout;
    }

    public String url() {
        return mUrl;
    }

    public Map<String, String> headers() {
        return mHeaders;
    }

    /**
     * The JSON body, or null for a GET.
     */
    public String jsonBody() {
        return mJsonBody;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public int timeout() {
        return mTimeout;
    }

    public static final class Builder {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String jsonBody;
        private int timeout = 10000;

        public Builder(String url) {
            this.url = url;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /**
         * Makes the request a POST of this JSON text.
         */
        public Builder json(String json) {
            this.jsonBody = json;
            return this;
        }

        public Builder timeout(int millis) {
            this.timeout = millis;
            return this;
        }

        public FunRequest build() {
            return new FunRequest(this);
        }
    }
}
