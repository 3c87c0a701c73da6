package com.lorlabex.tools.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Description: http 工具类
 */
public final class KGHttp {

    private KGHttp() {
    }

    /**
     * Percent-encodes a string as UTF-8; null gives "". The output follows RFC 3986, as OAuth 1.0
     * signatures need: a space becomes "%20" (not "+"), '*' becomes "%2A" and '~' stays as it is.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
