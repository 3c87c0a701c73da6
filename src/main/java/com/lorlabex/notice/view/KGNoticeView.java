/*
 * Shows a notice page in a full-size WebView inside a transparent overlay window, with a loading
 * indicator and a scaled close button. The WebView client hides the loader when a page finishes
 * and replaces failed loads with an error page from KGNotice's config. It serves app assets for
 * URLs carrying the injection token and turns special close, reload and refresh URLs into window
 * actions. Attaching reports an open event through BIUtil. Detaching destroys the WebView, reports
 * a close event and asks KGNotice for notice info again. lastUrl links the error handler to the
 * refresh URL.
 */
package com.lorlabex.notice.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.notice.KGNotice;
import com.lorlabex.notice.util.BIUtil;
import com.lorlabex.notice.util.ScaleHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import java.io.IOException;

public final class KGNoticeView extends KGViewGroup {

    /**
     * Marker in a request URL: everything after it is opened as a path inside the app's assets.
     * For example, a URL ending in android_asset_font/fonts/a.ttf opens the asset fonts/a.ttf.
     */
    private static final String INJECTION_TOKEN = "android_asset_font/";
    private final KGLoading v_loading;
    private final RelativeLayout rl_web_container;
    private KGWebView webView;
    /**
     * Last URL that failed to load, set by onReceivedError and loaded again when the page requests
     * the refresh URL; null until an error occurs.
     */
    private String lastUrl;

    public KGNoticeView(Activity activity, String url) {
        super(activity);
        setWindowGroup(KGNotice.class.getName());
        setBackgroundColor(Color.TRANSPARENT);
        {
            rl_web_container = new RelativeLayout(activity);
            rl_web_container.setId(VTools.getId());
            rl_web_container.setBackground(null);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(rl_web_container, rl);
        }

        {
            // Added before the WebView, so the indicator lies beneath the transparent WebView
            // until onPageFinished hides it.
            v_loading = KGLoading.create(0f);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_web_container.addView(v_loading, rl);
        }

        {
            webView = new KGWebView(activity);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            rl_web_container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        {
            // 关闭按钮
            ImageView v_close = new ImageView(activity);
            // Size is 30 design units; for example, 43 px when scale is about 1.439 on a 1920x1080
            // content view. The margins scale the same way.
            int size = ScaleHelper.realSize(30);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(size, size);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, rl_web_container.getId());
            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP, rl_web_container.getId());
            rl.topMargin = ScaleHelper.realSize(25);
            rl.rightMargin = ScaleHelper.realSize(25);
            // Added to this view after the container rather than into it, so it draws above the
            // WebView.
            addView(v_close, rl);
            v_close.setImageDrawable(UIUtil.getDrawable(activity, "kg_notice__close"));
            v_close.setOnClickListener((v) -> closeCurrentWindow());
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                KGLog.d("[sdk-log-notice]", "[KGNoticeView|onPageStarted] url: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.i("[sdk-log-notice]", "[KGNoticeView|onPageFinished] url: " + url);
                // Turns automatic image loading back on if it is off, then hides the loading
                // indicator shown since construction.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                if (v_loading.getVisibility() == View.VISIBLE) {
                    v_loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.w("[sdk-log-notice]", "[KGNoticeView|onReceivedError]"
                        + " desc: " + description
                        + "; failingUrl: " + failingUrl
                        + "; errorCode: " + errorCode);
                // Keep the failing URL so the error page's refresh link can retry it.
                lastUrl = failingUrl;

                try {
                    view.stopLoading();
                    view.clearView();
                } catch (Exception e) {
                    KGLog.e("[sdk-log-notice]", "[KGNoticeView|onReceivedError] stop loading error", e);
                }
                // Blank the view first, then post the error page so it loads after the blank page
                // and uses the view's width at that moment.
                view.loadUrl("about:blank");
                view.post(() -> view.loadUrl(KGNotice.get().config().getErrorHtml(view.getWidth())));
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                KGLog.w("[sdk-log-notice]", "[KGNoticeView|onRenderProcessGone] " + detail.toString());
                // Returning true tells the system the app handled the lost renderer, so the app
                // process is not killed; nothing here recreates the WebView.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                KGLog.d("[sdk-log-notice]","[KGNoticeView|shouldOverrideUrlLoading-1] url: "+url);
                // Older callback without a Uri; overrideUrlLoading parses the string itself.
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();
                KGLog.d("[sdk-log-notice]","[KGNoticeView|shouldOverrideUrlLoading-2] url: "+url);
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebResourceRequest.getUrl needs API 21. If the asset cannot be opened, the
                // IOException is logged and the request falls through to normal loading.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String localUrl = request.getUrl().toString();
                    if (localUrl.contains(INJECTION_TOKEN)) {
                        try {
                            String path = localUrl.substring(localUrl.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length());
                            return new WebResourceResponse("application/octet-stream", "utf-8",
                                    getContext().getAssets().open(path));
                        } catch (IOException e) {
                            KGLog.e("[sdk-log-notice]", "[KGNoticeView|shouldInterceptRequest-1] catch ioe", e);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // String variant for older WebViews, using the same asset lookup; any exception
                // falls back to normal loading.
                if (url != null && url.contains(INJECTION_TOKEN)) {
                    try {
                        String path = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length());
                        return new WebResourceResponse("application/octet-stream", "utf-8",
                                getContext().getAssets().open(path));
                    } catch (Exception e) {
                        KGLog.e("[sdk-log-notice]", "[KGNoticeView|shouldInterceptRequest-2] catch ioe", e);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.loadUrl(url);
    }

    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        // Only the path is compared, so /closeWindow or /reloadWindow on any host triggers the
        // action, while the refresh case compares the whole URL. Returning true stops the WebView
        // from navigating.
        String path = (uri == null ? Uri.parse(url) : uri).getPath();
        if ("/closeWindow".equals(path)) {
            closeCurrentWindow();
            return true;
        } else if ("/reloadWindow".equals(path)) {
            view.reload();
            return true;
        } else if ("http://lorlabex.notice.com/refresh".equals(url)) {
            // Retries the URL saved by onReceivedError.
            view.loadUrl(lastUrl);
            return true;
        }
        return false;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        BIUtil.get().openNotice();
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // 释放WebView
        webView = KGTools.destroyWebView(rl_web_container, webView);
        BIUtil.get().closeNotice();
        KGNotice.get().askNoticeInfo();
    }

    public void finish() {
        // Closes the window, then releases the WebView the same way onDetached does.
        closeCurrentWindow();
        webView = KGTools.destroyWebView(rl_web_container, webView);
    }
}
