/*
 * A WebView configured at construction for JavaScript, DOM storage, file access and a wide,
 * overview-scaled viewport with no zoom controls. It also offers a helper that calls a named page
 * function with one optional string argument. callJSApi logs the call together with the current
 * URL, then runs it with evaluateJavascript on KitKat and above or as a javascript: URL on older
 * releases.
 */
package com.lorlabex.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

public class KGWebView extends WebView {

    public KGWebView(Context context) {
        super(context);
        setClickable(true);
        initWebViewSettings();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled", "ObsoleteSdkInt"})
    private void initWebViewSettings() {

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        // Fixes text scaling at 100%, so the system font size setting does not change page text.
        webSettings.setTextZoom(100);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // 其他细节操作
        webSettings.setDefaultTextEncodingName("utf-8"); // 设置编码格式
        webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webSettings.setGeolocationEnabled(true); // 开启 location API功能
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND); // 设置 插件的状态
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //缓存模式

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 禁止 file URL 中的 JS 访问任意来源的内容
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Remote debugging of web contents is process-wide and is turned on only when info-level
        // logging is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && KGLog.isLogI()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public void callJSApi(String function, String param) {
        // Capacity estimate: 64 for the fixed text plus the URL, function and param lengths; for
        // example a 20-character URL, a 5-character function and a 10-character param give 99.
        // Escaping can still make the builder grow.
        int length = 64;
        length += StrUtil.length(getUrl());
        length += StrUtil.length(function);
        length += StrUtil.length(param);

        StringBuilder sb = new StringBuilder(length);
        sb.append("[KGWebView|callJSApi]==> url: ")
          .append(getUrl()).append("\n[Call_JS] --> ");
        // Marks where the script starts, so one builder yields both the log line and the call
        // string.
        int index = sb.length();
        sb.append("javascript:").append(function)
          .append('(');
        // A null or empty param produces a call with no arguments. For example, function setToken
        // with param a'b becomes javascript:setToken('a\'b').
        if (!TextUtils.isEmpty(param)) {
            // 转义后作为 JS 单引号字符串传入
            String escaped = param.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            sb.append('\'').append(escaped).append('\'');
        }
        sb.append(')');
        String call = sb.substring(index);
        KGLog.i("[sdk-log]", sb.toString());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The null callback discards the script's return value.
            evaluateJavascript(call, null);
        } else {
            loadUrl(call);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Any exception the platform throws here is logged as a warning and swallowed instead of
        // propagating.
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGWebView|setOverScrollMode]", e);
        }
    }

    public static final String JS_BRIDGE_PEX = "http://jsbridge.example/message";
}
