/*
 * Builds the request body for the announce endpoint from the FPNoticeSDK singleton's configuration
 * plus per-call user and role ids. It sends the body through the AES request builder and hands
 * every outcome to the callback as a JSONObject on the UI thread. HTTP errors and transport
 * failures are turned into {"code": -1000, "msg": ...}. Callers can therefore treat any code other
 * than 0 as "do not show" without handling exceptions. It relies on FPNoticeSDK.initWithBaseUrl
 * having set apiUrl, appId, channel, subChannel and mContext.
 */
package com.obterex.sdk.notice.api;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.AppUtils;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.notice.FPNoticeSDK;
import com.obterex.sdk.notice.interfaces.LoadCallback;

import java.util.Locale;

import org.json.JSONObject;

public final class FPNoticeApi {

    /**
     * Appended to FPNoticeSDK.apiUrl in buildNoticeRequest.
     */
    private static final String IS_SHOW = "/sdk/announce";

    /**
     * type must be a numeric string, and lang must be non-null: isEmpty is called on lang
     * directly.
     */
    public void isShowWithType(String type, String userId, String serverId, String roleId, String lang, String roleLevel, LoadCallback<JSONObject> callback) {

        JSONObject extra = new JSONObject();

        FunJson.put(extra, "country", Locale.getDefault().getCountry());
        FunJson.put(extra, "os", "android");
        FunJson.put(extra, "game_project", FPNoticeSDK.getInstance().appId);
        FunJson.put(extra, "channel", FPNoticeSDK.getInstance().channel);
        FunJson.put(extra, "sub_channel", FPNoticeSDK.getInstance().subChannel);
        // An empty lang falls back to the device locale language, matching the lang rule that
        // FPNoticeSDK.open uses for its URL.
        if (lang.isEmpty()) {
            FunJson.put(extra, "lang", FunLanguageUtils.getLocaleLang());
        } else {
            FunJson.put(extra, "lang", lang);
        }

        FunJson.put(extra, "version", AppUtils.getVersionName(FPNoticeSDK.getInstance().mContext));
        // The type is sent as a number, e.g. "1" becomes 1. A non-numeric type throws
        // NumberFormatException here, before any request is sent or any callback fires.
        FunJson.put(extra, "type", Integer.parseInt(type));
        FunJson.put(extra, "account_id", userId);
        FunJson.put(extra, "server_id", serverId);
        FunJson.put(extra, "role_id", roleId);
        FunJson.put(extra, "role_level", roleLevel);

        // Unix time in seconds: 1700000000123 ms becomes 1700000000.
        FunJson.put(extra, "timestamp", System.currentTimeMillis() / 1000);
        FunJson.put(extra, "sdk_version", FPNoticeSDK.VERSION);
        // The same key was already set above, so this put writes the same value again and the body
        // still has one "country" entry.
        FunJson.put(extra, "country", Locale.getDefault().getCountry());

        FunRequest request = buildNoticeRequest(IS_SHOW, extra);
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                // Error results, like successes, go to the callback on the UI thread.
                if (!response.isSuccessful()) {
                    FunLog.w("[FPCmsApi|askRequiredQuestionnaire] response error: {0}:{1}", response.httpCode(), response.msg());
                    // Same shape as a server reply, so the caller's optInt("code", -1) check sees
                    // -1000 and treats it as a failure.
                    JSONObject json = new JSONObject();
                    FunJson.put(json, "code", -1000);
                    FunJson.put(json, "msg", "http request failure [" + response.msg() + "]");
                    ThreadUtil.runOnUI(() -> {
                        if (callback != null) {
                            callback.onCallback(json);
                        }
                    });
                    return;
                }

                String body = response.bodyString();
                FunLog.i("[FPCmsApi|askRequiredQuestionnaire] body: {0}", body);

                // The parsed body is passed through unchanged. Whether it means "show" is decided
                // by the caller from its "code" and "data" fields.
                JSONObject bodyJson = FunJson.toJObject(body);

                ThreadUtil.runOnUI(() -> {
                    if (callback != null) {
                        callback.onCallback(bodyJson);
                    }
                });

            }

            @Override
            public void onFailure(FunHttpException exception) {
                // A transport failure gets the same -1000 shape as an HTTP error, so callers need
                // only one failure path.
                JSONObject json = new JSONObject();
                FunJson.put(json, "code", -1000);
                FunJson.put(json, "msg", "http request failure [" + exception.getMessage() + "]");
                ThreadUtil.runOnUI(() -> {
                    if (callback != null) {
                        callback.onCallback(json);
                    }
                });
                FunLog.w("[FPCmsApi|askRequiredQuestionnaire] failure, {0}", exception.httpInfo());
            }
        });
    }

    private static FunRequest buildNoticeRequest(String api, JSONObject extra) {
        // The full URL is apiUrl followed by "/sdk/announce", e.g. apiUrl "A" gives
        // "A/sdk/announce". The timeout is 10000 ms, i.e. 10 seconds.
        return FPRequestHelper.buildAesRequestBuilder(FPNoticeSDK.getInstance().apiUrl + api, extra).timeout(10000).build();
    }
}
