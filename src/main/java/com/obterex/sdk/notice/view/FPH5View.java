/*
 * Shows a notice URL in a web layout with a close image and turns links of the fpsdk scheme into
 * calls on the FPNoticeCallback: the link's host is the function name and its query parameters are
 * the arguments. create builds the view and then starts the load, so the clients set in the
 * constructor are in place before the first page event. Both the progress hook and onDetached call
 * FPLoadingView.dismissView, so whichever comes first removes the spinner.
 */
package com.obterex.sdk.notice.view;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.widget.fun_view.FPWebLayoutView;
import com.obterex.sdk.notice.FPNoticeCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The notice page: an FPWebLayoutView with the base's close button. The page's JavaScript calls
 * come as fpsdk://func?name=value links and go to the callback; the window's closing, however it
 * is closed, is reported once. The loading view goes when the page has loaded or closed.
 */
public final class FPH5View extends FPWebLayoutView {

    private static final String JS_SCHEME = "fpsdk";
    private final FPNoticeCallback mCallback;

    private FPH5View(Context context, FPNoticeCallback callback) {
        super(context);
        mCallback = callback;
        ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.FIT_CENTER);
        close.setImageResource(FunResUtil.getDrawable("fp__base_close"));
        setCloseView(close, null);
        // onJsCall answers true only for fpsdk links; any other scheme gets false.
        setUrlLoadingCallback((view, webView, uri, url) -> onJsCall(uri));
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress may reach 100 more than once; dismissView does nothing when no spinner
                // is held.
                if (newProgress >= 100) {
                    FPLoadingView.dismissView();
                }
            }
        });
    }

    public static FPH5View create(Context context, String url, FPNoticeCallback callback) {
        FunLog.i("[FPH5View|create] url: {0}", url);
        FPH5View view = new FPH5View(context, callback);
        view.getWebView().loadUrl(url);
        return view;
    }

    private boolean onJsCall(Uri uri) {
        if (uri == null || !JS_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        Map<String, String> args = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter returns the first value of a name, so a repeated name such as
            // ?a=1&a=2 keeps only "1".
            args.put(name, uri.getQueryParameter(name));
        }
        FunLog.i("[FPH5View|onJsCall] func: {0}, args: {1}", uri.getHost(), args);
        if (mCallback != null) {
            mCallback.onJavaScriptCallback(uri.getHost(), args);
        }
        return true;
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        // Dismissing here too means a page closed before reaching 100 leaves no spinner behind.
        FPLoadingView.dismissView();
        if (mCallback != null) {
            mCallback.onClosed();
        }
    }
}
