/*
 * Network calls for the FunPay module: fetching remote settings that choose whether WebView pay is
 * used, fetching the product list with backup URLs, and probing a URL's HTTP status. Results of
 * the asynchronous requests land either in the config held by the FunPay singleton or in an
 * ApiCallback. Each outcome of a product request is also reported through FunPay's
 * getProductInfoBI. getUrlConHttpCode instead blocks its caller until the probe finishes.
 */
package com.lorlabex.sdk.payment.funpay.api;

import android.text.TextUtils;

import com.lorlabex.sdk.payment.funpay.Config;
import com.lorlabex.sdk.payment.funpay.FunPay;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IapApi {

    /**
     * The result is written into FunPay.get().getConfig(), not into the config passed here, which
     * only supplies the URL and source. Until a response or error arrives, the flag keeps whatever
     * value it already had.
     */
    public static void iapConfig(Config config) {

        String url = config.getIapConfigUrl();

        new KGRequest()
                .url(url)
                .get()
                .timeout(5000)
                .backOnThread()
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.d("sdk-log-funPay", "IapApi.iapConfig.success: " + response.string());

                        final JSONObject body = response.toJSONObject();
                        int code = body.optInt("code", -1);
                        final JSONObject data = body.optJSONObject("data");

                        // Only an explicit "1" enables WebView pay, and any other value that is
                        // present, such as "0", disables it. A missing field, missing data or
                        // nonzero code falls back to the source default.
                        if (code == 0 && data != null && data.has("webview_pay")) {
                            final String usedWebViewPay = data.optString("webview_pay");
                            FunPay.get().getConfig().isUsedWebViewPay = TextUtils.equals(usedWebViewPay, "1");
                        } else {
                            FunPay.get().getConfig().isUsedWebViewPay = defaultPayType(config.source);
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("sdk-log-funPay", "IapApi.iapConfig.error: " + response);

                        FunPay.get().getConfig().isUsedWebViewPay = defaultPayType(config.source);
                    }
                }).start();
    }

    /**
     * WebView pay is the default for every source except "pc", compared case-insensitively, so
     * "PC" also returns false and a null source returns true.
     */
    private static boolean defaultPayType(final String source) {
        return !"pc".equalsIgnoreCase(source);
    }


    /**
     * 回调函数接口
     */
    public interface ApiCallback {
        /**
         * 请求成功时的回调
         */
        void onSuccess(JSONArray products);

        /**
         * 请求失败时的回调
         *
         * @param errorMsg 错误信息
         */
        void onFail(String errorMsg);
    }

    /**
     * 获取商品列表
     *
     * @param config      支付配置
     * @param apiCallback 回调接口
     */
    public static void iapProducts(Config config, final ApiCallback apiCallback) {
        //请求参数
        JSONObject jsonParam = new JSONObject();
        JsonUtil.put(jsonParam, "game_project", config.project);
        // The country comes from the device's default locale, such as "US", and is empty when the
        // locale has no region.
        JsonUtil.put(jsonParam, "country", Locale.getDefault().getCountry());

        KGRequestBody requestBody = new KGRequestBody().json(jsonParam.toString());
        final KGRequest requestBuilder = new KGRequest();
        requestBuilder
                .url(config.getIapProductsUrl())
                .backupUrls(config.productBackupUrls)
                .body(requestBody)
                .callback(new Callback() {

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.d("sdk-log-funPay", "IapApi.iapProducts.success: " + response.string());

                        JSONObject body = response.toJSONObject();
                        int code = body.optInt("code", -1);
                        JSONArray jsonArray = body.optJSONArray("data");
                        // A zero code with an empty or missing array still counts as a failure.
                        if (code == 0 && jsonArray != null && jsonArray.length() > 0) {
                            FunPay.get().getProductInfoBI("success", requestBuilder.url(), response.code(), 0, "");
                            apiCallback.onSuccess(jsonArray);
                        } else {
                            String errorMsg = "products is empty!";
                            // Tagged "success" because the HTTP exchange itself worked; the -1
                            // status and message mark the empty or rejected result. onFail then
                            // receives the raw response text rather than errorMsg.
                            FunPay.get().getProductInfoBI("success", requestBuilder.url(), response.code(), -1, errorMsg);
                            apiCallback.onFail(response.string());
                        }
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("sdk-log-funPay", "IapApi.iapProducts.error: " + response);

                        // Network or HTTP failures give callers "code | message", for example "404
                        // | Not Found".
                        String errorMsg = response.code() + " | " + response.message();
                        FunPay.get().getProductInfoBI("fail", requestBuilder.url(), response.code(), -1, response.message());
                        apiCallback.onFail(errorMsg);
                    }
                }).timeout(5000).retryCount(1).backOnThread().start();
    }


    /**
     * 测试网络
     *
     * @return HTTP 响应码，失败时返回 -1
     */
    public static int getUrlConHttpCode(String serverUrl) {
        // Runs synchronously: it opens a GET connection with 5000 ms connect and read timeouts and
        // returns the status code. It therefore must run off Android's main thread, where network
        // access throws. Any exception, including a malformed URL, leaves the result at -1.
        int code = -1;
        try {
            URL url = new URL(serverUrl);
            HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
            urlcon.setConnectTimeout(5000);
            urlcon.setReadTimeout(5000);
            urlcon.setRequestMethod("GET");
            code = urlcon.getResponseCode();
            urlcon.disconnect();
        } catch (Exception e) {
            // any failure is reported as -1
        }
        return code;
    }
}
