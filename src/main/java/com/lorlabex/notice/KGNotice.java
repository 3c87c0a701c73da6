/*
 * Runs the in-game notice flow through one shared instance. initWithConfig stores the callback,
 * parses the config and immediately asks the server whether a notice exists. The reply fills
 * Config.data and is reported through NoticeCallback as an initNotice JSON message. A later
 * openNoticeUI message to sendMessage uses the stored data path to build the web URL and show a
 * KGNoticeView. mConfig and mCallback are shared across these calls, so initWithConfig must run
 * first.
 */
package com.lorlabex.notice;

import android.text.TextUtils;

import com.lorlabex.notice.util.FixUtil;
import com.lorlabex.notice.view.KGNoticeView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

public final class KGNotice {

    public static final String TAG = "[sdk-log-notice]";

    private static final KGNotice sInstance = new KGNotice();

    public static KGNotice get() {
        return sInstance;
    }

    private NoticeCallback mCallback;
    private Config mConfig;

    public Config config() {
        return mConfig;
    }

    public NoticeCallback callback() {
        return mCallback;
    }

    private KGNotice() {
    }

    /**
     * A parse failure is only logged; mConfig keeps its previous value and no callback is sent.
     */
    public void initWithConfig(String param, NoticeCallback callback) {
        mCallback = callback;

        try {
            JSONObject jsonObject = JsonUtil.buildJSONObject(param);
            mConfig = new Config(jsonObject);

            askNoticeInfo();
        } catch (Exception e) {
            KGLog.e(TAG, "[init|Exception]==> " + e.getMessage(), e);
        }
    }

    /**
     * Acts only on the openNoticeUI method with a parameters object and ignores other messages.
     * mConfig must already be set by initWithConfig.
     */
    public void sendMessage(String param) {
        JSONObject jsonObject = JsonUtil.buildJSONObject(param);
        String method = jsonObject.optString("method");
        JSONObject parameters = jsonObject.optJSONObject("parameters");

        if ("openNoticeUI".equals(method) && parameters != null) {
            mConfig.action = parameters.optString("action");

            mConfig.trackKey = parameters.optString("bi_track_key");

            // If there is no successful server reply yet, or the path is empty, no view is shown,
            // although action and trackKey have already been recorded.
            if (mConfig.data == null
                    || TextUtils.isEmpty(mConfig.data.path)) {
                return;
            }

            int isOpenedVoice = parameters.optInt("is_opened_voice");
            String url = mConfig.getNoticeWebUrl(mConfig.data.path, isOpenedVoice);

            KGNoticeView kgView = new KGNoticeView(KGTools.getActivity(), url);
            KGTools.showKGView(kgView);
        }
    }

    public void cleanAllNoticeWindow() {
        KGWindowManager.closeWindowsByGroup(KGNotice.class.getName());
    }

    /**
     * With an empty base URL no request is made, so the callback is never invoked.
     */
    public void askNoticeInfo() {
        if (TextUtils.isEmpty(mConfig.baseUrl)) {
            return;
        }

        new KGRequest().url(mConfig.askNoticeApi())
                .get().callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.d(TAG, "[KGNotice|initNotice|onResponse] " + response.toString());

                        JSONObject resultJsonObj = response.toJSONObject();
                        // A reply without errCode defaults to -1 and is handled as a failure.
                        int errCode = resultJsonObj.optInt("errCode", -1);
                        if (errCode == 0) {
                            mConfig.data = new Config.Data(FixUtil.fixNull(resultJsonObj.optJSONObject("data")));
                            backInitNoticeData(mConfig.data.isNotice, mConfig.data.isDot);
                        } else {
                            KGLog.d(TAG, "[KGNotice|initNotice|onResponse] code: " + errCode);
                            backInitNoticeData(false, false);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        backInitNoticeData(false, false);
                        KGLog.d(TAG, "[KGNotice|initNotice|onError] " + response.toString());
                    }
                }).start();
    }

    /**
     * Builds {code:0, message:"No error", data:{type:"initNotice", isNotice, isDot}}. code stays 0
     * even after a failed request, so the receiver sees the failure only as both flags being
     * false.
     */
    private void backInitNoticeData(boolean isNotice, boolean isDot) {
        if (mCallback != null) {
            JSONObject dataJsonObj = new JSONObject();
            JsonUtil.put(dataJsonObj, "type", "initNotice");
            JsonUtil.put(dataJsonObj, "isNotice", isNotice);
            JsonUtil.put(dataJsonObj, "isDot", isDot);

            JSONObject resultJsonObj = new JSONObject();
            JsonUtil.put(resultJsonObj, "code", 0);
            JsonUtil.put(resultJsonObj, "message", "No error");
            JsonUtil.put(resultJsonObj, "data", dataJsonObj);
            mCallback.onNoticeCallback(resultJsonObj.toString());
        }
    }
}
