/*
 * A full-screen overlay that hosts a web view and a close button, sized from a 1280 by 720 design
 * that is turned to match the current orientation. Navigations in the web view go first to an
 * optional UrlLoadingCallback, which may take over a URL. The close view sits top right; 800 ms
 * after it is added, and again after each orientation change, its margins are widened by the
 * display notch's size. The Builder assembles the view and supplies a default close image when
 * none is given, and show loads the URL and hands the view to FunViewManager.
 */
package com.milavia.sdk.base.widget.fun_view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.screenutil.NotchScreenManager;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.milavia.sdk.base.utils.FunTools;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;

import java.util.Map;

/**
 * 支持横竖屏切换的 Web 布局视图
 */
public class FPWebLayoutView extends FunViewGroup<FPWebLayoutView> {

    /**
     * Returning true means the callback has handled the URL and the web view does not load it;
     * false leaves loading to the web view.
     */
    public interface UrlLoadingCallback {
        boolean callback(FPWebLayoutView view, WebView webView, Uri uri, String url);
    }

    /**
     * Kept here rather than in the superclass, because setOnCloseListener is overridden; only the
     * close view's click handler calls it.
     */
    private IFunView.OnFunViewCloseListener clickListener;
    private FunWebView webView;
    private View closeView;
    /**
     * The close view's margins before any notch was added; each orientation adds its notch to these.
     */
    private ViewGroup.MarginLayoutParams closeMargins;
    private UrlLoadingCallback urlLoadingCallback;

    public FPWebLayoutView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setCancelable(false);
        final String name = this.getClass().getName();
        setGroupAndViewId(name, name);
        // The superclass constructor has already set isLandscape from the configuration, which the
        // setAxureSize call in initView relies on.
        initView();
    }

    public void initView() {
        setAxureSize(1280, 720);
        webView = new FunWebView(getContext());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Both overloads route to overrideUrlLoading, so the callback is consulted whichever one
        // the platform calls.
        webView.setWebViewClient(new WebViewClient() {
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                final Uri uri = FunTools.parseUrl(url, null);
                if (overrideUrlLoading(webView, uri, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Uri uri = webResourceRequest.getUrl();
                    final String url = uri.toString();
                    if (overrideUrlLoading(webView, uri, url)) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCloseView(View closeView, ViewGroup.LayoutParams lp) {
        this.closeView = closeView;
        // A null lp gets a default square of 30 design units at the top right, with 20-unit
        // margins on every side.
        if (lp == null) {
            final FunSizeAdapter adapter = getSizeAdapter();
            final int size = adapter.realSize(30f);
            final LayoutParams closelp = new LayoutParams(size, size);
            closelp.addRule(ALIGN_PARENT_TOP);
            closelp.addRule(ALIGN_PARENT_RIGHT);
            final int margin = adapter.realSize(20f);
            closelp.setMargins(margin, margin, margin, margin);
            lp = closelp;
        }

        addView(closeView, lp);
        postDelayed(() -> setNotchScreen(closeView),800);
        // closeCurrentView only posts the removal, so clickListener runs before the view actually
        // leaves its parent.
        this.closeView.setOnClickListener(v -> {
            closeCurrentView();
            if (clickListener != null) {
                clickListener.onClosed(this);
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Any orientation other than portrait, including an undefined one, counts as landscape.
        final boolean newValue = configuration.orientation != Configuration.ORIENTATION_PORTRAIT;
        if (isLandscape != newValue) {
            isLandscape = newValue;
            // Only the size adapter is replaced; layout params already computed from the old one
            // keep their sizes.
            setAxureSize(1280, 720);
            if (null != closeView) {
                // Notch margins are added to the close view's own ones again, for the new
                // orientation.
                postDelayed(() -> setNotchScreen(closeView),800);
            }
        }
    }

    @Override
    public FPWebLayoutView setOnCloseListener(IFunView.OnFunViewCloseListener listener) {
        clickListener = listener;
        return this;
    }

    public void setNotchScreen(View view){
        NotchScreenManager.getInstance().getNotchInfo(FunSdk.getActivity(), view, info -> {
            // With no notch the view's margins are left as they are.
            if (!info.hasNotch) {
                return;
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            final Rect rect = info.notchRects.get(0);
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                // The first margins seen with a notch are copied once as the base, so later calls,
                // such as after each rotation, add the notch to the base instead of stacking on
                // margins already widened.
                if (closeMargins == null) {
                    closeMargins = new ViewGroup.MarginLayoutParams(margins);
                }
                final ViewGroup.MarginLayoutParams base = closeMargins;
                if (isLandscape) {
                    // Landscape pads left and right by the notch width: base margins of 20 and a
                    // notch rect from x 0 to 80 give 100, 20, 100, 20.
                    int dx = Math.abs(rect.right - rect.left);
                    margins.setMargins(base.leftMargin + dx, base.topMargin, base.rightMargin + dx, base.bottomMargin);
                    // Start and end margins are changed only when the view has relative ones, so
                    // RTL-relative margins also clear the notch.
                    if (base.isMarginRelative()) {
                        margins.setMarginStart(base.getMarginStart() + dx);
                        margins.setMarginEnd(base.getMarginEnd() + dx);
                    }
                } else {
                    // Portrait pads top and bottom by the notch height: base margins of 20 and a
                    // rect from y 0 to 90 give 20, 110, 20, 110, while start and end go back to
                    // the base.
                    int dy = Math.abs(rect.bottom - rect.top);
                    margins.setMargins(base.leftMargin, base.topMargin + dy, base.rightMargin, base.bottomMargin + dy);
                    if (base.isMarginRelative()) {
                        margins.setMarginStart(base.getMarginStart());
                        margins.setMarginEnd(base.getMarginEnd());
                    }
                }
            }
            // Setting the params again requests a layout, so the edited margins take effect.
            view.setLayoutParams(lp);
        });
    }

    public FunWebView getWebView() {
        return webView;
    }

    /**
     * 不决定横竖屏，只决定大小
     */
    @Override
    public void setAxureSize(int w, int h) {
        // Whichever order w and h come in, landscape gets 1280 wide by 720 high and portrait 720
        // wide by 1280 high.
        final int max = Math.max(w, h);
        final int min = Math.min(w, h);
        if (isLandscape) {
            super.setAxureSize(max, min);
        } else {
            super.setAxureSize(min, max);
        }
    }

    private boolean overrideUrlLoading(WebView webView, Uri uri, String url) {
        FunLog.i("FunWebView overrideUrlLoading:" + url);
        // With no callback this returns false, and the web view loads the URL itself.
        if (urlLoadingCallback != null) {
            return urlLoadingCallback.callback(this, webView, uri, url);
        }
        return false;
    }

    /**
     * 获得Uri加载函数回调
     */
    public UrlLoadingCallback getUrlLoadingCallback() {
        return urlLoadingCallback;
    }

    /**
     * 设置Uri加载函数回调
     */
    public void setUrlLoadingCallback(UrlLoadingCallback urlLoadingCallback) {
        this.urlLoadingCallback = urlLoadingCallback;
    }

    public static class Builder {
        private final FPWebLayoutView view;

        public Builder(Context context) {
            view = new FPWebLayoutView(context);
        }

        public Builder setCloseView(View closeView, IFunView.OnFunViewCloseListener listener) {
            // The close view's own layout params are used; if it has none, setCloseView falls back
            // to its default placement.
            view.setCloseView(closeView, closeView.getLayoutParams());
            view.setOnCloseListener(listener);
            return this;
        }

        /**
         * sizeOfdp is scaled by the size adapter like other design sizes, and the margin here is
         * 10 units instead of the default placement's 20.
         */
        public Builder setCloseImage(View closeView, int sizeOfdp, IFunView.OnFunViewCloseListener listener) {
            final FunSizeAdapter adapter = view.getSizeAdapter();

            final int size = adapter.realSize(sizeOfdp);
            final LayoutParams lp = new LayoutParams(size, size);
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(ALIGN_PARENT_RIGHT);
            final int margin = adapter.realSize(10);
            lp.setMargins(margin, margin, margin, margin);
            closeView.setLayoutParams(lp);

            return setCloseView(closeView, listener);
        }

        public Builder setCloseClickListener(IFunView.OnFunViewCloseListener listener) {
            view.setOnCloseListener(listener);
            return this;
        }

        public Builder setUrlLoadingCallback(UrlLoadingCallback urlLoadingCallback) {
            view.setUrlLoadingCallback(urlLoadingCallback);
            return this;
        }

        public FPWebLayoutView build() {
            // Once any close view exists, later build calls add nothing, so calling build again,
            // as show does, is harmless.
            if (view.closeView == null) {
                final ImageView closeImageView = new ImageView(view.getContext());
                closeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                closeImageView.setImageResource(FunResUtil.getDrawable("fp__base_close"));
                // the view's own setCloseView: the Builder's would drop the close listener set before
                view.setCloseView(closeImageView, null);
            }
            return view;
        }

        public FPWebLayoutView show(String url, Map<String, String> headers) {
            // Building first means a view shown without a close view still gets the default one.
            build();
            view.webView.loadUrl(url, headers);
            FunViewManager.showView(view);
            return view;
        }
    }

}
