package com.milavia.sdk.base.http;

/**
 * An HTTP request of the milavia base: a GET, or a POST when it has a JSON body. Built with
 * FunRequest.Builder and sent with FunHttpHelper.send.
 */
public final class FunRequest {

    private final String mUrl;
    private final String mJsonBody;
    private final int mTimeout;

    private FunRequest(Builder builder) {
        mUrl = builder.url;
        mJsonBody = builder.jsonBody;
        mTimeout = builder.timeout;
    }

    public String url() {
        return mUrl;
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
        private String jsonBody;
        private int timeout = 10000;

        public Builder(String url) {
            this.url = url;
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
