/*
 * Shares an image as a web link through a chain of asynchronous steps: the image is uploaded, the
 * uploaded file's URL is exchanged for a share page URL, and that page is handed to the system
 * share helper. init must run first, because shareImage does nothing while configBean is null. A
 * loading view covers the chain and is dismissed on each exit path. Each outcome reaches the
 * callback as a JSON envelope with a numeric code and the type "share".
 */
package com.obterex.fpsharesdk;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.fpsharesdk.base.FPBaseShare;
import com.obterex.fpsharesdk.base.FPSystemShareHelper;
import com.obterex.fpsharesdk.bean.ConfigBean;
import com.obterex.fpsharesdk.http.ApiManager;
import com.obterex.fpsharesdk.interfaces.OnFunShareCallback;
import com.obterex.fpsharesdk.utils.ClickDelayUtil;
import com.obterex.fpsharesdk.view.FPLoadingView;
import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.bean.FPUploadFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FPShareSDK {
    public static final String _TAG = "[sdk-log-share]";
    private static final String SHARE_TYPE = "share";
    private static final int SUCCESS_CODE = 0;
    private static final int PERMISSION_ERROR_CODE = 1001;
    private static final int CDN_IMAGE_ERROR_CODE = 1002;
    private static final int GET_PAGE_ERROR_CODE = 1003;
    private static final int OPEN_SYSTEM_SHARE_ERROR_CODE = 2001;
    /**
     * Created on the first call to Instance and reused after that, so the config and callback set
     * by init carry over to later shares.
     */
    private static FPShareSDK INSTANCE;
    public ConfigBean configBean;
    private OnFunShareCallback onFunShareCallback;
    private FPBaseShare fpBaseShare;

    public static FPShareSDK Instance() {
        if (INSTANCE == null) {
            INSTANCE = new FPShareSDK();
        }
        return INSTANCE;
    }

    public void init(JSONObject json, OnFunShareCallback onFunShareCallback) {
        configBean = new ConfigBean(json);
        this.onFunShareCallback = onFunShareCallback;
    }

    public void shareImage(JSONObject json) {
        if (configBean == null) return;
        // The share-specific JSON is applied to the existing config, which then supplies the image
        // URL, title and description for the later steps.
        configBean.forJsonShare(json);
        shareImage2Link();
    }

    private void shareImage2Link() {
        // Rapid repeated calls are dropped before any work starts. The loading view closes on its
        // own after 15000 ms, that is 15 seconds, even if no step dismisses it.
        if (ClickDelayUtil.isFastClick()) return;
        FPLoadingView.showViewAutoClose(15000);
        uploadToImageForShare(configBean.getImageUrl());
    }

    /**
     * 上传至Fun+
     */
    private void uploadToImageForShare(String imageUrl) {
        List<String> fileLists = new ArrayList<>();
        fileLists.add(imageUrl);
        ApiManager.uploadFile(fileLists, new FunUploadListener() {
            @Override
            public void process(double progress) {
            }

            @Override
            public void onComplete(List<FPUploadFile> list) {
                // Only the first uploaded file's URL is used, which matches the one-item list that
                // was sent. A null or empty result goes through onFail, so the caller gets code
                // 1002, the same as for an upload error.
                if (list != null && list.size() > 0) {
                    String url = list.get(0).getUrl();
                    getHtmlPageUrl(url);
                } else {
                    onFail("cdn data is null");
                    FPLoadingView.dismissView();
                }
            }

            @Override
            public void onFail(String msg) {
                FPLoadingView.dismissView();
                FunLog.i(_TAG, "[from-unity|uploadFile]  onFail==> ", msg);
                if (onFunShareCallback != null) {
                    onFunShareCallback.onFunShareCallback(buildJson(CDN_IMAGE_ERROR_CODE, SHARE_TYPE, msg, null));
                }
            }
        });
    }

    /**
     * 获取分享链接和H5页面
     *
     * @param cdnImageUrl cdn地址
     */
    private void getHtmlPageUrl(String cdnImageUrl) {
        ApiManager.getShareInfo(cdnImageUrl, new ApiManager.OnGetShareListener() {
            @Override
            public void onGetShareFinish(JSONObject jsonObject) {
                FPLoadingView.dismissView();
                // A missing or empty share_url goes to onGetShareFail with code -1. That code
                // appears only in the log, and the caller always gets 1003 for page failures.
                if (jsonObject == null || TextUtils.isEmpty(jsonObject.optString("share_url"))) {
                    onGetShareFail(-1, "page info is null");
                } else {
                    String shareUrl = jsonObject.optString("share_url");
                    shareHtml(shareUrl, configBean.getTitle(), configBean.getDescription());
                }
            }

            @Override
            public void onGetShareFail(int code, String msg) {
                FPLoadingView.dismissView();
                FunLog.i(_TAG, "[from-unity|getHtmlPageUrl]  onGetShareFail==> ", "code：" + code + "，msg：" + msg);
                if (onFunShareCallback != null) {
                    onFunShareCallback.onFunShareCallback(buildJson(GET_PAGE_ERROR_CODE, SHARE_TYPE, msg, null));
                }
            }
        });
    }

    private void shareHtml(String shareUrl, String title, String content) {
        // The system share helper is created on first use and kept for later shares.
        if (null == fpBaseShare)
            fpBaseShare = new FPSystemShareHelper();
        Map<String, String> map = new HashMap<>();
        map.put("share_url", shareUrl);
        map.put("share_title", title);
        map.put("share_content", content);
        fpBaseShare.share(map, (platform, status) -> {
            FPLoadingView.dismissView();
            if (null != onFunShareCallback) {
                JSONObject json = new JSONObject();
                FunJson.put(json, "platform", platform);
                FunJson.put(json, "code", status);
                // A status of 1 maps to code 0 and any other status maps to 2001, and the raw
                // status and platform are also placed in data; for example, status 3 gives code
                // 2001 with the message "code:3".
                onFunShareCallback.onFunShareCallback(buildJson(status == 1 ? SUCCESS_CODE : OPEN_SYSTEM_SHARE_ERROR_CODE, SHARE_TYPE, "code:" + status, json));
            }
        });
    }

    private JSONObject buildJson(int code, String type, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        FunJson.put(json, "code", code);
        FunJson.put(json, "type", type);
        FunJson.put(json, "message", msg);
        FunJson.put(json, "data", data);
        return json;
    }
}
