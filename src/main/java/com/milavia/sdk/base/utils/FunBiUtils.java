package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.log.FunLog;

import org.json.JSONObject;

/**
 * BI events of the SDK's screens, handed to the BI interface set with FunSdk.setBiInterface.
 */
public final class FunBiUtils {

    private FunBiUtils() {
    }

    /**
     * A click on an item of the user center: event "user_center_click", detail {item, fp_uid}.
     */
    public static void clickUserCenter(String item, String fpUid) {
        JSONObject detail = new JSONObject();
        FunJson.put(detail, "item", item);
        FunJson.put(detail, "fp_uid", fpUid);
        send("user_center_click", detail);
    }

    private static void send(String eventName, JSONObject detail) {
        BIInterface bi = FunSdk.getBiInterface();
        FunLog.d("[FunBiUtils|send] {0}: {1}", eventName, detail);
        if (bi != null) {
            bi.onBiCallback(eventName, detail.toString());
        }
    }
}
