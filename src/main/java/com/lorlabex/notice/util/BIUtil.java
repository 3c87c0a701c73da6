/*
 * Builds analytics events for the notice window opening and closing, and delivers them as JSON
 * strings through the callback registered with KGNotice. Each event holds type "bi", the event
 * name, and track_key and action from the current Config. It is nested under "data" in an envelope
 * with code 0 and message "No error".
 */
package com.lorlabex.notice.util;

import com.lorlabex.notice.Config;
import com.lorlabex.notice.KGNotice;
import com.lorlabex.notice.NoticeCallback;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

public class BIUtil {

    private final static BIUtil sInstance = new BIUtil();

    public static BIUtil get() {
        return sInstance;
    }

    public void openNotice() {
        Config config = KGNotice.get().config();
        NoticeCallback callback = KGNotice.get().callback();
        // Nothing is sent while no callback is set; the config fields are only read inside this
        // check.
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "openNotice");
            JsonUtil.put(json, "track_key", config.trackKey);
            JsonUtil.put(json, "action", config.action);
            callback.onNoticeCallback(wrapResponse(json).toString());
        }
    }

    public void closeNotice() {
        Config config = KGNotice.get().config();
        NoticeCallback callback = KGNotice.get().callback();
        if (callback != null) {
            JSONObject json = JsonUtil.put("type", "bi");
            JsonUtil.put(json, "event", "closeNotice");
            JsonUtil.put(json, "track_key", config.trackKey);
            JsonUtil.put(json, "action", config.action);
            callback.onNoticeCallback(wrapResponse(json).toString());
        }
    }

    /**
     * 包装响应结果
     */
    private JSONObject wrapResponse(JSONObject data) {
        JSONObject response = JsonUtil.put("code", 0);
        JsonUtil.put(response, "message", "No error");
        JsonUtil.put(response, "data", data);
        return response;
    }

}
