/*
 * Drives a web-based in-app payment flow through one shared instance. init parses the JSON
 * parameters into a Config, fetches the product list asynchronously through IapApi, and starts a
 * background probe that picks the first reachable pay domain. pay either opens a caller-supplied
 * fullUrl or builds the pay page from Config and shows it in an SdkWebView. Every page joins the
 * same window group, so closeWindow removes it, and analytics events go through BiHelper at each
 * stage. init must run before pay, because pay and the probe dereference mConfig.
 */
package com.lorlabex.sdk.payment.funpay;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.lorlabex.sdk.payment.funpay.api.IapApi;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.bi_helper.BiHelper;
import com.lorlabex.tools.webview.DataCallback;
import com.lorlabex.tools.webview.SdkWebView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kg.sdk.payment.funpay.Version;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FunPay {

    public static final String TAG = "sdk-log-funPay";

    /**
     * Created eagerly when the class loads; the private constructor prints the SDK version once.
     */
    private static final FunPay sdkImpl = new FunPay();

    public static FunPay get() {
        return sdkImpl;
    }

    private Config mConfig;
    /**
     * Set by init and used only to report that the user closed the pay view.
     */
    private IapCallback mIapCallback;

    public Config getConfig() {
        return mConfig;
    }

    private FunPay() {
        Version.print();
    }

    public void init(String params, IapCallback callback) {
        this.mIapCallback = callback;
        JSONObject jsonObject = JsonUtil.buildJSONObject(params);
        mConfig = new Config();
        mConfig.lang = jsonObject.optString("lang");
        mConfig.payUrl = jsonObject.optString("obterexIapServer");
        mConfig.iapProductsUrl = jsonObject.optString("obterexIapProductsServer");
        mConfig.project = jsonObject.optString("projectId");
        // Source defaults to "app"; any other missing string key becomes an empty string through
        // optString.
        mConfig.source = jsonObject.optString("source", "app");
        JSONObject backupDomains = jsonObject.optJSONObject("backupDomains");
        // Without backupDomains both backup lists stay null, so getValidPayUrl returns at once and
        // the pay page always uses payUrl.
        if(backupDomains != null) {
            JSONArray backupProductList = backupDomains.optJSONArray("products");
            mConfig.productBackupUrls = mConfig.parseProductListUrl(backupProductList);

            JSONArray backupPayList = backupDomains.optJSONArray("iap");
            mConfig.payBackupUrls = backupPayList == null ? null : JsonUtil.toList(backupPayList);
        }

        // Results go to the callback argument, not to mIapCallback. Success reports errorCode 0
        // with each product reshaped by IapUtil.parseProduct; failure reports 59007 and no product
        // list.
        IapApi.iapProducts(mConfig, new IapApi.ApiCallback() {
            @Override
            public void onSuccess(JSONArray products) {
                JSONArray finishedProducts = new JSONArray();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject iapProduct = IapUtil.parseProduct(products.optJSONObject(i));
                    finishedProducts.put(iapProduct);
                }

                JSONObject result = new JSONObject();
                JsonUtil.put(result, "errorCode", 0);
                JsonUtil.put(result, "errorMessage", "FunPay: products init success...");
                JsonUtil.put(result, "products", finishedProducts);

                callback.localizedProducts(result.toString());
            }

            @Override
            public void onFail(String message) {
                JSONObject result = new JSONObject();
                JsonUtil.put(result, "errorCode", 59007);
                JsonUtil.put(result, "errorMessage", "FunPay: products init fail | " + message);

                callback.localizedProducts(result.toString());
            }
        });

        // Probing starts alongside the product request, so a first payment can happen before a
        // working domain is known.
        getValidPayUrl();
    }

    private void getValidPayUrl() {
        if(mConfig.payBackupUrls == null){
            return;
        }
        // The configured payUrl is placed first, so it wins whenever it answers. Example: with
        // payUrl A and backups [B, C], if A returns 500 and B returns 200, validPayUrl becomes B,
        // C is never tried, and one success event is sent for B.
        List<String> payNewUrls = new ArrayList<>(mConfig.payBackupUrls);
        payNewUrls.add(0, mConfig.payUrl);
        ThreadUtil.start(() -> {
            for(int i=0;i<payNewUrls.size();i++){
                String url = payNewUrls.get(i);
                int httpCode = IapApi.getUrlConHttpCode(url);
                if(httpCode == HttpURLConnection.HTTP_OK){
                    // The field is written on the UI thread; if no URL answers 200, validPayUrl
                    // keeps its previous value.
                    ThreadUtil.runOnUI(() -> mConfig.validPayUrl = url);
                    domainDetectionBI(url, httpCode,0,"success");
                    break;
                }
                // A failure event is sent only after every candidate has failed, carrying the last
                // URL and its status code.
                if(i == payNewUrls.size()-1){
                    domainDetectionBI(url, httpCode,-1,"fail");
                }
            }
        });
    }

    /**
     * Analytics event for the product list; the type argument fills the status field.
     */
    public void getProductInfoBI(String type,String url,int httpCode,int errorCode,String errorMsg){
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "event", "funpay_funstore_product_info");
        JsonUtil.put(object, "status", type);
        JsonUtil.put(object, "url", url);
        JsonUtil.put(object, "http_code", httpCode);
        JsonUtil.put(object, "error_code", errorCode);
        JsonUtil.put(object, "error_message", errorMsg);
        BiHelper.sendBi(object);
    }

    public void domainDetectionBI(String url, int httpCode,int errorCode,String errorMsg){
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "event", "funpay_third_pay");
        JsonUtil.put(object, "type", "domain_detection");
        // is_connected is derived from the status code and is true only for 200.
        JsonUtil.put(object, "is_connected", httpCode == HttpURLConnection.HTTP_OK);
        JsonUtil.put(object, "url", url);
        JsonUtil.put(object, "http_code", httpCode);
        JsonUtil.put(object, "error_code", errorCode);
        JsonUtil.put(object, "error_message", errorMsg);
        BiHelper.sendBi(object);
    }

    public void openThirdPageBI(String url){
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "event", "funpay_third_pay");
        JsonUtil.put(object, "type", "open_third_page");
        JsonUtil.put(object, "url", url);
        BiHelper.sendBi(object);
    }

    public void openWebviewStatusBI(String url,String status, int errorCode,String errorMsg){
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "event", "funpay_third_pay");
        JsonUtil.put(object, "type", "open_webview_status");
        JsonUtil.put(object, "url", url);
        JsonUtil.put(object, "open_status", status);
        JsonUtil.put(object, "open_error_code", errorCode);
        JsonUtil.put(object, "open_error_message", errorMsg);
        BiHelper.sendBi(object);
    }

    public void pay(String productId, JSONObject jsonObject, DataCallback callback) {
        // The mere presence of fullUrl selects direct opening, even when its value is empty.
        if(jsonObject.has("fullUrl")){
            String url = jsonObject.optString("fullUrl");
            openUrl(url, jsonObject, callback);
        }else{
            pay(productId, jsonObject);
        }
    }

    public void pay(String productId, JSONObject jsonObject) {

        final String lang = jsonObject.optString("lang");
        // A missing or empty lang keeps the language from init. Key and IV are replaced on every
        // call and become empty when absent.
        mConfig.lang = TextUtils.isEmpty(lang) ? mConfig.lang : lang;
        mConfig.encKey = jsonObject.optString("apiSecret");
        mConfig.encIV = jsonObject.optString("apiIV");

        String openid = jsonObject.optString("uid");
        String orderId = jsonObject.optString("orderId");
        // The URL uses validPayUrl as found by earlier probes; the probe started below affects
        // only later payments.
        String webUrl = mConfig.getWebUrl(openid, orderId);

        showFunPayView(webUrl);

        openThirdPageBI(webUrl);
        getValidPayUrl();
    }

    public void openUrl(String url, JSONObject jsonObject, DataCallback callback) {
        // Adds display options directly into the caller's JSON, overwriting any keys with the same
        // names, before the view reads them.
        JsonUtil.put(jsonObject, "show_loading", 1);
        JsonUtil.put(jsonObject, "show_close", 1);
        JsonUtil.put(jsonObject, "loading_icon", "android_asset://kg-sdk-funpay/loading.png");
        JsonUtil.put(jsonObject, "close_icon", "android_asset://kg-sdk-funpay/web_close.png");
        JsonUtil.put(jsonObject, "close_size", 56);
        JsonUtil.put(jsonObject, "close_top_margin", 34);
        JsonUtil.put(jsonObject, "close_right_margin", 34);
        JsonUtil.put(jsonObject, "ignore_ssl_error", 0);

        JsonUtil.put(jsonObject, "has_portrait_title_bar", 1);

        SdkWebView webView = new SdkWebView(url, jsonObject, callback);
        // Sharing the group id with showFunPayView lets closeWindow dismiss either page.
        webView.setWindowGroupAndId(Const.ID__VIEW_GROUP, Const.ID__VIEW_GROUP);
        webView.setWebUrlInterceptor(new SdkWebView.UrlInterceptor() {
            @Override
            public boolean handle(SdkWebView self, WebView view, Uri webUri, String scheme) {
                return IapUtil.handleWebUrlInterceptor(self, view, webUri, scheme);
            }

            @Override
            public void onWebViewError(int errorCode, String description) {
                openWebviewStatusBI(url, "fail", errorCode, description);
            }

            @Override
            public void onWebViewFinish() {
                openWebviewStatusBI(url, "finish", 0, "");
            }
        });

        // This page has no close listener, so closing it sends no payResult.
        KGTools.showKGView(webView);
    }

    public void closeWindow() {
        KGWindowManager.closeWindowsByGroup(Const.ID__VIEW_GROUP);
    }

    public void showFunPayView(String url) {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "show_loading", 1);
        JsonUtil.put(jsonObject, "show_close", 1);
        JsonUtil.put(jsonObject, "loading_icon", "android_asset://kg-sdk-funpay/loading.png");
        JsonUtil.put(jsonObject, "close_icon", "android_asset://kg-sdk-funpay/web_close.png");
        JsonUtil.put(jsonObject, "close_size", 56);
        JsonUtil.put(jsonObject, "close_top_margin", 34);
        JsonUtil.put(jsonObject, "close_right_margin", 34);
        JsonUtil.put(jsonObject, "ignore_ssl_error", 0);

        JsonUtil.put(jsonObject, "has_portrait_title_bar", 1);
        // No DataCallback is passed; the outcome is reported only through the close-button handler
        // set below.
        SdkWebView webView = new SdkWebView(url, jsonObject, null);
        webView.setWindowGroupAndId(Const.ID__VIEW_GROUP, Const.ID__VIEW_GROUP);
        webView.setWebUrlInterceptor(new SdkWebView.UrlInterceptor() {
            @Override
            public boolean handle(SdkWebView self, WebView view, Uri webUri, String scheme) {
                return IapUtil.handleWebUrlInterceptor(self, view, webUri, scheme);
            }

            @Override
            public void onWebViewError(int errorCode, String description) {
                openWebviewStatusBI(url, "fail", errorCode, description);
            }

            @Override
            public void onWebViewFinish() {
                openWebviewStatusBI(url, "finish", 0, "");
            }
        });
        // Closing the view reports errorCode 59008 to mIapCallback.
        webView.setCloseClickListener(this::handleClickCloseButton);

        KGTools.showKGView(webView);
    }

    private void handleClickCloseButton(SdkWebView webView, View closeBtn) {
        // Nothing is reported when init has not stored a callback.
        if(mIapCallback == null){
            return;
        }

        JSONObject result = new JSONObject();
        JsonUtil.put(result, "errorCode", 59008);
        JsonUtil.put(result, "errorMessage", "FunPay: user close view...");

        mIapCallback.payResult(result.toString());
    }

}
