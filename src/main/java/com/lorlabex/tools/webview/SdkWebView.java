/*
 * Shows a full-screen web page as an SDK window. The constructor reads a JSON option object and
 * builds the WebView, an optional spinning loading view and an optional close button, with sizes
 * scaled from a 1280x720 design. When the window is attached, onAttached loads the URL with a
 * timestamp query parameter, shows the loading view and may force the screen orientation.
 * onDetached tears the WebView down and restores the orientation read at construction. Page
 * events, JS bridge commands and close clicks become small JSON strings for the DataCallback, and
 * a UrlInterceptor can take over navigation.
 */
package com.lorlabex.tools.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLocalHtmlUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.bi_helper.BiHelper;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

@SuppressLint({"SetJavaScriptEnabled"})
public final class SdkWebView extends KGViewGroup implements ICalRealScale {

    // Used as both the window group and the window id in the constructor.
    public final static String VID = "com.lorlabex.tools.webview.SdkWebView";

    // May be null; callbackJsData and callbackSdkData then return without doing anything.
    private final DataCallback mCallback;
    private final String mOpenUrl;
    // Requested orientation captured before any forcing, so onDetached can put it back.
    private final int mOriginalScreenOrientation;
    // Compared with Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT. The 0 that
    // optInt gives for a missing key, or any other value, leaves the orientation as it is.
    private final int mTargetScreenOrientation;
    // True only when the option ignore_ssl_error is exactly 1.
    private final boolean mIgnoreSslError;

    // Not final because onDetached replaces it with the value destroyWebView returns.
    private KGWebView mWebView;
    // Null when show_loading is not 1; every loading helper checks for that first.
    private final View mLoading;
    private ImageView btnClose;
    private final boolean hasCloseButton;

    private UrlInterceptor mUrlInterceptor;
    private CloseClickListener mCloseClickListener;


    private final float mScale;

    public SdkWebView(@NonNull String openUrl, @Nullable String optionStr, @Nullable DataCallback cb) {
        this(openUrl, JsonUtil.buildJSONObject(optionStr), cb);
    }

    public SdkWebView(@NonNull String openUrl, @Nullable JSONObject option, @Nullable DataCallback cb) {
        super(KGTools.getActivity());

        //region attach param

        setCancelable(false);
        setWindowGroupAndId(VID, VID);

        // Computed first because realSize, used below for the loading and close button sizes,
        // multiplies by mScale.
        this.mScale = calculateScale();
        this.mCallback = cb;
        this.mOpenUrl = openUrl;
        this.mOriginalScreenOrientation = KGTools.getActivity().getRequestedOrientation();
        this.mTargetScreenOrientation = option.optInt("screen_orientation");
        this.mIgnoreSslError = option.optInt("ignore_ssl_error") == 1;

        //endregion

        //region webView

        this.mWebView = new KGWebView(getContext());

        try {
            // A color resource, when the app defines one, sets the background; the bg_color option
            // further down is applied later and so wins.
            int bgColorId = UIUtil.findColorId(getContext(), "sdk_webview__bg_color");
            if (bgColorId > 0) {
                int bgColor = getResources().getColor(bgColorId);
                mWebView.setBackgroundColor(bgColor);
            }
        } catch (Throwable e) {
            Log.d("sdk-log-WebView", "SdkWebView: get color error...", e);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(mWebView, layoutParams);

        // 开启硬件加速
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setWebViewClient(createWebViewClient());

        // support_js defaults to 1, so the bridge is on unless the option sets another value. The
        // page calls JsHandler.callSdk, and each command ends up in handleJSEvents on the UI
        // thread.
        if (option.optInt("support_js", 1) == 1) {
            mWebView.addJavascriptInterface(new JsInterface(this::handleJSEvents), "JsHandler");
        }

        String bgColor = option.optString("bg_color");
        if (!TextUtils.isEmpty(bgColor)) {
            KGLog.d("sdk-log-WebView", "SdkWebView: bg_color -> " + bgColor);

            try {
                // Color.parseColor throws IllegalArgumentException on strings it can't read; the
                // catch keeps the earlier background.
                int color = Color.parseColor(bgColor);
                mWebView.setBackgroundColor(color);
            } catch (Throwable e) {
                Log.d("sdk-log-WebView", "SdkWebView: parse bg color error...", e);
            }
        }

        //endregion

        //region loading

        if (option.optInt("show_loading") == 1) {
            this.mLoading = new View(getContext());

            int loadingSizeId = UIUtil.findIntId(getContext(), "sdk_webview__loading_size");
            // 默认值 64
            long defaultSize = loadingSizeId > 0 ? getResources().getInteger(loadingSizeId) : 64;

            // Sizes are given in design units and scaled; at a scale of 1.5 the default 64 becomes
            // 96 pixels.
            int loadingSize = realSize(option.optLong("loading_size", defaultSize));
            RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(loadingSize, loadingSize);
            loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mLoading, loadingLayoutParams);

            String iconUrl = option.optString("loading_icon", "android_asset://kg-sdk-webview/loading.png");
            ImgLoader.load(iconUrl).skipMemoryCache().size(loadingSize).asDrawable().into(mLoading);
        } else {
            this.mLoading = null;
        }

        //endregion

        //region close btn

        this.hasCloseButton = option.optInt("show_close", 1) == 1;
        // show_close defaults to 1. When it is off, btnClose stays null and hasCloseButton is
        // false, so showCloseButton and hideCloseButton do nothing.
        if (hasCloseButton) {
            this.btnClose = new ImageView(getContext());
            btnClose.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int closeSizeId = UIUtil.findIntId(getContext(), "sdk_webview__close_size");
            // 默认值 60
            long defaultSize = closeSizeId > 0 ? getResources().getInteger(closeSizeId) : 60;

            int closeSize = realSize(option.optLong("close_size", defaultSize));
            RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
            closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Margins default to 10 units each and are scaled like the size, keeping the button in
            // the top right corner.
            int closeT = option.optInt("close_top_margin", 10);
            int closeR = option.optInt("close_right_margin", 10);
            closeLayoutParams.setMargins(0, realSize(closeT), realSize(closeR), 0);
            addView(btnClose, closeLayoutParams);

            String closeIcon = option.optString("close_icon", "android_asset://kg-sdk-webview/close.png");
            ImgLoader.load(closeIcon).skipMemoryCache().size(closeSize).asBitmap().into(btnClose);

            btnClose.setOnClickListener(this::clickClose);
        } else {
            this.btnClose = null;
        }

        //endregion
    }


    public void setWebUrlInterceptor(UrlInterceptor interceptor) {
        mUrlInterceptor = interceptor;
    }

    public void setCloseClickListener(CloseClickListener listener) {
        mCloseClickListener = listener;
    }

    // Appends the current time in milliseconds as sdk_cts so each load, reloads included, gets a
    // distinct URL. For example, page?id=7 becomes page?id=7&sdk_cts=12345 and page becomes
    // page?sdk_cts=12345. A null mOpenUrl yields an empty string.
    private String loadUrl() {
        if (mOpenUrl == null) {
            return "";
        }

        if (mOpenUrl.contains("?")) {
            return mOpenUrl + "&sdk_cts=" + System.currentTimeMillis();
        } else {
            return mOpenUrl + "?sdk_cts=" + System.currentTimeMillis();
        }
    }

    // Runs on the UI thread, posted there by JsInterface.callSdk. Four commands, matched without
    // regard to case, are handled here; any other string is passed on to mCallback as JS data.
    private void handleJSEvents(String cmd) {
        if ("close_loading".equalsIgnoreCase(cmd)) {
            hideLoading();
            return;
        }

        if ("close_webview".equalsIgnoreCase(cmd)) {
            closeCurrentWindow();
            return;
        }

        if ("reload_page".equalsIgnoreCase(cmd)) {
            // A reload command arriving after onDetached stops here when the field no longer holds
            // a WebView.
            if (mWebView == null) {
                return;
            }

            try {
                mWebView.stopLoading();
            } catch (Throwable e) {
                Log.w("sdk-log-WebView", "WebViewClient.handleJSEvents exception", e);
            }

            // Runs in a later UI message rather than inside this call, and gets a fresh timestamp
            // from loadUrl.
            mWebView.post(() -> mWebView.loadUrl(loadUrl()));
            return;
        }

        if ("close_webview_close".equalsIgnoreCase(cmd)) {
            hideCloseButton();

            return;
        }

        callbackJsData(cmd);
    }

    // The loading view shows before the load starts; open_window is then reported, and the
    // orientation is checked last.
    @Override
    protected void onAttached() {
        KGLog.i("sdk-log-WebView", "SdkWebView.onAttached");

        showLoading();

        mWebView.loadUrl(loadUrl());
        callbackSdkData("open_window");

        checkAndSetScreenOrientation();
    }

    // Forces a change only when the wanted orientation differs from what UIUtil reports for the
    // activity.
    private void checkAndSetScreenOrientation() {
        Activity activity = KGTools.getActivity();

        if (mTargetScreenOrientation == Configuration.ORIENTATION_LANDSCAPE && UIUtil.isVerScreen(activity)) {
            // 想要横屏，但实际是竖屏显示
            UIUtil.forceLandscapeScreen(activity);
        } else if (mTargetScreenOrientation == Configuration.ORIENTATION_PORTRAIT && UIUtil.isHorScreen(activity)) {
            // 想要竖屏，但实际横屏显示
            UIUtil.forcePortraitScreen(activity);
        }
    }

    private void startLoadingAnim() {
        if (mLoading == null) {
            return;
        }

        // The pivot sits at half the view's own width and height, so the icon spins around its
        // centre; the linear interpolator keeps the speed even.
        RotateAnimation anim = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Repeats without end until hideLoading clears the animation.
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);

        int durationId = UIUtil.findIntId(getContext(), "sdk_webview__loading_anim_duration");
        // 默认值为 1s
        long duration = durationId > 0 ? getResources().getInteger(durationId) : 1000;
        anim.setDuration(duration);

        mLoading.startAnimation(anim);
    }

    private void showLoading() {
        if (mLoading == null) {
            return;
        }

        mLoading.setVisibility(VISIBLE);
        startLoadingAnim();
    }

    private void hideLoading() {
        if (mLoading == null) {
            return;
        }

        mLoading.clearAnimation();
        mLoading.setVisibility(GONE);
    }

    // Called after a failed load so the user can leave even if JS hid the button with
    // close_webview_close.
    private void showCloseButton() {
        if (hasCloseButton && btnClose != null) {
            btnClose.setVisibility(VISIBLE);
        }
    }

    private void hideCloseButton() {
        if (hasCloseButton && btnClose != null) {
            btnClose.setVisibility(GONE);
        }
    }

    // Teardown order: stop the spinner, remove the bridge, destroy the WebView, report
    // destroy_window, then restore the orientation the activity had when this view was built.
    @Override
    protected void onDetached() {
        hideLoading();

        // 先移除 JS 桥接，再销毁 WebView
        mWebView.removeJavascriptInterface("JsHandler");

        // The field takes whatever destroyWebView returns; handleJSEvents checks it for null
        // before reloading.
        mWebView = KGTools.destroyWebView(this, mWebView);

        callbackSdkData("destroy_window");

        UIUtil.forceScreenOrientation(KGTools.getActivity(), mOriginalScreenOrientation);
    }

    // The listener runs first, then click_close_window is reported, then the window closes. The
    // listener cannot stop the close.
    private void clickClose(View btn) {
        if (mCloseClickListener != null) {
            mCloseClickListener.onCloseClicked(this, btn);
        }

        callbackSdkData("click_close_window");
        closeCurrentWindow();
    }

    // Shared by onReceivedError and the SSL path. errorCode carries a prefix naming the source, so
    // a main error of -2 arrives as "1:-2".
    private void loadFailed(WebView webView, String errorCode) {
        hideLoading();
        showCloseButton();

        try {
            webView.stopLoading();
        } catch (Throwable e) {
            Log.w("sdk-log-WebView", "WebViewClient.onReceivedError", e);
        }

        // 异步加载默认错误页
        webView.post(() -> webView.loadUrl(KGLocalHtmlUtil.defErrorHtmlPath(webView, errorCode)));

        callbackSdkData("load_failed");
    }


    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.d("sdk-log-WebView", "SdkWebView.onPageFinished: " + url);
                // This also fires for the local error page, which hides the loading view again.
                hideLoading();
                if (mUrlInterceptor != null) {
                    mUrlInterceptor.onWebViewFinish();
                }

                // Turns automatic image loading back on if it was off, so images held back during
                // the load can appear.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                KGLog.d_F("sdk-log-WebView", "SdkWebView.onReceivedError: {0} | {1} | {2}", errorCode, description, failingUrl);
                // 1:xx 表示 onReceivedError 引发的错误
                loadFailed(view, "1:" + errorCode);
                if (mUrlInterceptor != null) {
                    mUrlInterceptor.onWebViewError(errorCode, description);
                }

                // Every such error is reported to BI along with both the opened URL and the
                // failing URL.
                JSONObject params = new JSONObject();
                JsonUtil.put(params, "event", "sdk_web_error");
                JsonUtil.put(params, "bi_tag", "custom");
                JsonUtil.put(params, "sdk_method", "onReceivedError");
                JsonUtil.put(params, "sdk_open_url", mOpenUrl);
                JsonUtil.put(params, "sdk_error", errorCode + " | " + description);
                JsonUtil.put(params, "sdk_fail_url", failingUrl);
                BiHelper.sendBi(params);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                KGLog.d("sdk-log-WebView", "SdkWebView.onReceivedSslError: " + error);

                if (mIgnoreSslError) {
                    // The page goes on loading despite the error. The event is still reported to
                    // BI below in both branches.
                    handler.proceed();
                } else {
                    // Cancelling stops the load; loadFailed then shows the error page with "2:"
                    // plus the primary SSL error.
                    handler.cancel();
                    // 2:xx 表示 SSL 错误
                    loadFailed(view, "2:" + error.getPrimaryError());
                    if (mUrlInterceptor != null) {
                        mUrlInterceptor.onWebViewError(error.getPrimaryError(), error.toString());
                    }
                }

                JSONObject params = new JSONObject();
                JsonUtil.put(params, "event", "sdk_web_error");
                JsonUtil.put(params, "bi_tag", "custom");
                JsonUtil.put(params, "sdk_method", "onReceivedSslError");
                JsonUtil.put(params, "sdk_open_url", mOpenUrl);
                JsonUtil.put(params, "sdk_error", error.toString());
                BiHelper.sendBi(params);
            }

            // Older WebView versions call this String overload, which passes no Uri to
            // overrideUrlLoading.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            // API 24 and up call this overload. Both overloads fall back to the default behaviour
            // when overrideUrlLoading declines.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();

                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            // Returning true tells WebView the app has dealt with the lost renderer, so the app
            // process is not killed. This WebView can't be used afterwards.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return true;
            }
        };
    }

    // Returns true when the navigation is consumed. The interceptor gets the first chance. Next,
    // the refresh link of the local error page shows the loading view, reloads the original URL
    // with a new timestamp and reports click_reload. Anything else returns false and loads
    // normally.
    private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
        KGLog.d_F("sdk-log-WebView", "SdkWebView.overrideUrlLoading: {0}", url);

        if (mUrlInterceptor != null && mUrlInterceptor.handle(this, view, uri, url)) {
            return true;
        }

        if (KGLocalHtmlUtil.defErrorRefreshUrl.equals(url)) {
            showLoading();
            view.loadUrl(loadUrl());

            callbackSdkData("click_reload");
            return true;
        }

        return false;
    }

    // Sends {"from":"js","data":cmd} as a string, so a cmd of pay_done becomes
    // {"from":"js","data":"pay_done"}.
    private void callbackJsData(String cmd) {
        if (mCallback == null) {
            return;
        }

        JSONObject result = new JSONObject();
        JsonUtil.put(result, "from", "js");
        JsonUtil.put(result, "data", cmd);

        mCallback.onPostData(result.toString());
    }

    // Sends {"from":"sdk","cmd":cmd}. The cmd values used in this class are open_window,
    // destroy_window, click_close_window, load_failed and click_reload.
    private void callbackSdkData(String cmd) {
        if (mCallback == null) {
            return;
        }

        JSONObject result = new JSONObject();
        JsonUtil.put(result, "from", "sdk");
        JsonUtil.put(result, "cmd", cmd);

        mCallback.onPostData(result.toString());
    }


    // Worked out by UIUtil and stored once in mScale by the constructor.
    @Override
    public float calculateScale() {
        // 以 1280x720 为基准
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    public float currentScale() {
        return mScale;
    }

    // Truncates toward zero: with a scale of 0.75, a size of 10 gives 7.
    @Override
    public int realSize(float size) {
        return (int) (size * mScale);
    }

    @Override
    public float realSizeF(float size) {
        return size * mScale;
    }


    // Lets the host take over navigation and hear about load errors and finished pages.
    public interface UrlInterceptor {

        /**
         * Return true to consume the navigation. uri is null when the call comes from the String
         * overload of shouldOverrideUrlLoading.
         */
        boolean handle(@NonNull SdkWebView sdkWebView, @Nullable WebView webView, @Nullable Uri uri, @Nullable String url);

        // Defaults, so that a method reference still makes an interceptor of handle alone.
        default void onWebViewError(int errorCode, String description) {
        }

        default void onWebViewFinish() {
        }

    }

    public interface CloseClickListener {

        /**
         * Called on a close button click before click_close_window is reported and the window
         * closes; btn is the clicked button.
         */
        void onCloseClicked(@NonNull SdkWebView sdkWebView, @Nullable View btn);

    }

    // ---------------------------------------- inner class ----------------------------------------

    private static class JsInterface {

        /**
         * Holds the owner's handleJSEvents, which this static class reaches only through this
         * callback.
         */
        private final DataCallback mCallback;

        private JsInterface(DataCallback cb) {
            mCallback = cb;
        }

        /**
         * WebView calls bridge methods on its own background thread, so the command is posted to
         * the UI thread before it reaches the callback.
         */
        @JavascriptInterface
        public void callSdk(String cmd) {
            KGLog.d("sdk-log-WebView", "JsInterface.callSdk: " + cmd);

            if (mCallback == null) {
                return;
            }

            ThreadUtil.runOnUI(() -> mCallback.onPostData(cmd));
        }

    }

}
