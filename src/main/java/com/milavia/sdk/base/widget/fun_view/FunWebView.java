/*
 * Wraps the platform WebView with one fixed set of settings, applied once by the constructor, so
 * every instance gets the same JavaScript, zoom, storage and navigation behavior. callJSApi builds
 * a call to a named JavaScript function, logs it together with the current page URL, and then runs
 * it. destroyWebView schedules the removal from the parent and the teardown of the view on the UI
 * thread.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

public class FunWebView extends WebView {

    public FunWebView(Context context) {
        super(context);
        setClickable(true);
        initWebViewSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings settings = getSettings();
        // javascript can be run
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //invoke the file from the app, much like <input type=file>
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // support zoom
        settings.setSupportZoom(true);
        settings.setTextZoom(100);
        //don't use the zoom controls provided by webView
        settings.setBuiltInZoomControls(false);
        //hide the zoom controls
        settings.setDisplayZoomControls(false);

        // set the meta of this view into the real size of this view
        settings.setUseWideViewPort(true);

        // support multiple windows
        settings.setSupportMultipleWindows(true);

        //set the screen size zoom / default value is false
        settings.setLoadWithOverviewMode(true);
        //none_cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setDefaultTextEncodingName("utf-8");

        // DOM storage
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // This call comes after the earlier LOAD_NO_CACHE call and replaces it, so the cache mode
        // in effect is LOAD_DEFAULT.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure content load inside secure pages, and the
            // setting exists only from API 21.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Returning false from both overloads keeps every link and redirect inside this view. The
        // String overload serves devices below API 24, where the request overload is not called.
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @SuppressLint("Override")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });

        // enable remote debugging when the debug config is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Boolean.TRUE.equals treats a null flag as off. Content debugging is a static,
            // process-wide switch, so turning it on here affects every WebView in the app.
            if (Boolean.TRUE.equals(FunLog.isConfigDebug())) {
                Log.w("F+Sdk", "open sdk webView debugging");
                setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public void callJSApi(String api, String paramJson) {
        // The capacity is only a starting estimate for the log text plus the script, and the
        // builder still grows past it if needed.
        int startLength = 64 + FunStrUtil.length(api) + FunStrUtil.length(paramJson) + FunStrUtil.length(getUrl());
        StringBuilder sb = new StringBuilder(startLength);
        sb.append("[KGWebView|callJSApi]==> url: ");
        sb.append(getUrl());
        sb.append("\n[Call_JS] --> ");
        // curLength marks where the script begins, so one builder holds the whole log message
        // while the substring below takes only the script. With api "onBack" and paramJson {"a":1}
        // the script is javascript:onBack('{"a":1}'), and with an empty paramJson it is
        // javascript:onBack().
        int curLength = sb.length();
        sb.append("javascript:").append(api).append('(');
        if (!TextUtils.isEmpty(paramJson)) {
            sb.append('\'').append(paramJson).append('\'');
        }
        sb.append(')');
        String javascript = sb.substring(curLength);
        FunLog.i("F+Sdk", sb.toString());

        // From API 19 the script runs through evaluateJavascript with no result callback, so any
        // return value is dropped; older versions load it as a javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(javascript, null);
        } else {
            loadUrl(javascript);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // An exception from the platform here is logged and not passed on to the caller.
        try {
            super.setOverScrollMode(mode);
        } catch (Exception e) {
            FunLog.w("F+Sdk", "[KGWebView|setOverScrollMode]", e);
        }
    }

    /**
     * Always returns null, so a caller can clear its field in one statement, for example webView =
     * destroyWebView(container, webView). Either argument may be null and is then skipped.
     */
    public static FunWebView destroyWebView(ViewGroup parent, FunWebView webView) {
        try {
            if (null != parent) {
                ThreadUtil.runOnUI(parent::removeAllViews);
            }
            if (null != webView) {
                // destroy comes last because the view must not be used after it; the page is
                // blanked and stopped and its history cleared before that.
                ThreadUtil.runOnUI(() -> {
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.freeMemory();
                    webView.stopLoading();
                    webView.onPause();
                    webView.clearHistory();
                    webView.destroyDrawingCache();
                    webView.removeAllViews();
                    webView.destroy();
                });
            }
        } catch (Exception e) {
            FunLog.w("F+Sdk", "[FunLog | destroyWebView] ==> destroy webview failed", e);
        }
        return null;
    }

}
