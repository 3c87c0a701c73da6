/*
 * Turns a null JSONObject into a new empty one; others pass unchanged.
 */
package com.lorlabex.notice.util;

import org.json.JSONObject;

public final class FixUtil {

    /**
     * 修复序列化的Json对象
     */
    public static JSONObject fixNull(JSONObject body) {

        return body == null ? new JSONObject() : body;
    }

}
