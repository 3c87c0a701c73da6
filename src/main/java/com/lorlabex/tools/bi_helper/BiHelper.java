package com.lorlabex.tools.bi_helper;

import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * BI events of the SDK modules. No BI endpoint is configured in this SDK, so each event is
 * written to the log under the "[sdk-log-bi]" tag, where the game's log collection picks it up.
 */
public final class BiHelper {

    private BiHelper() {
    }

    public static void sendBi(JSONObject event) {
        if (event == null) {
            return;
        }
        KGLog.w("[sdk-log-bi]", "[BiHelper|sendBi]==> ", event);
    }
}
