package com.lorlabex.start;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorlabex.sdk.Social.twitter.KGTwitterView;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.webview.SdkWebView;

import java.lang.reflect.Method;

import stubs.server.SocialServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page and the player's part in the top SdkWebView window, for calls files and tests: under
 * Robolectric no web engine loads the page, so these do what the page or the player would.
 * Each returns what it did, or "no web window".
 */
public final class WebPage {

    private WebPage() {
    }

    /** The top SdkWebView window that is shown, or null. */
    public static SdkWebView top() {
        return (SdkWebView) KGWindowManager.getNativeWindow(SdkWebView.class);
    }

    /** The web view inside the window, or null. */
    public static WebView webView(ViewGroup window) {
        for (int i = 0; window != null && i < window.getChildCount(); i++) {
            if (window.getChildAt(i) instanceof WebView) {
                return (WebView) window.getChildAt(i);
            }
        }
        return null;
    }

    /** The URL the window's web view loaded last. */
    public static String url() {
        WebView view = webView(top());
        return view == null ? "no web window" : shadowOf(view).getLastLoadedUrl();
    }

    /** The player taps the close button of Twitter's page, or else of the top web window. */
    public static String tapClose() {
        ViewGroup window = (KGTwitterView) KGWindowManager.getNativeWindow(KGTwitterView.class);
        if (window == null) {
            window = top();
        }
        for (int i = 0; window != null && i < window.getChildCount(); i++) {
            View child = window.getChildAt(i);
            if (child instanceof ImageView && child.hasOnClickListeners()) {
                child.performClick();
                return "tapped close";
            }
        }
        return "no web window";
    }

    /** The page's script calls JsHandler.callSdk(cmd). */
    public static String js(String cmd) throws Exception {
        WebView view = webView(top());
        if (view == null) {
            return "no web window";
        }
        Object handler = shadowOf(view).getJavascriptInterface("JsHandler");
        Method callSdk = handler.getClass().getDeclaredMethod("callSdk", String.class);
        callSdk.setAccessible(true);
        callSdk.invoke(handler, cmd);
        return "js " + cmd;
    }

    /** The player follows a link of the page: true when the SDK took it over. */
    public static String link(String url) {
        WebView view = webView(top());
        if (view == null) {
            return "no web window";
        }
        return "link taken over: " + shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * The provider's page that the window opened signs the player in and sends the web view to
     * its redirect URI with code and the state read from the URL it opened.
     */
    public static String redirect(String code) {
        return redirect(code, null);
    }

    /** The same with another state (a stale or forged answer), which the code refuses. */
    public static String redirect(String code, String state) {
        WebView view = webView(top());
        if (view == null) {
            return "no web window";
        }
        String url = answer(shadowOf(view).getLastLoadedUrl(), code, state);
        return "redirect " + url + " taken over: " + shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * Twitter's authorize page in the KGTwitterView window (OAuth 1.0a): the player signs in as
     * user, Twitter (stubs.server.SocialServer) hands out a verifier for the page's request token
     * and sends the web view to the app's callback URL with it.
     */
    public static String twitter(String user) {
        WebView view = webView((KGTwitterView) KGWindowManager.getNativeWindow(KGTwitterView.class));
        if (view == null) {
            return "no Twitter window";
        }
        String url = SocialServer.twitterCallback(shadowOf(view).getLastLoadedUrl(), user);
        if (url == null) {
            return "the page refused the request";
        }
        return "redirect " + url + " taken over: " + shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /**
     * The provider's answer to an authorize URL: its redirect_uri with code and state (the URL's
     * own state when state is null).
     */
    static String answer(String authorizeUrl, String code, String state) {
        Uri opened = Uri.parse(authorizeUrl);
        String redirect = opened.getQueryParameter("redirect_uri");
        if (redirect == null) {
            throw new IllegalStateException("no redirect_uri in " + authorizeUrl);
        }
        return Uri.parse(redirect).buildUpon().appendQueryParameter("code", code)
                .appendQueryParameter("state", state == null ? opened.getQueryParameter("state") : state)
                .build().toString();
    }

    /** The page finishes loading. */
    public static String finish() {
        WebView view = webView(top());
        if (view == null) {
            return "no web window";
        }
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        return "page finished";
    }

    /** The page fails to load with a WebViewClient error code. */
    @SuppressWarnings("deprecation")
    public static String fail(int errorCode) {
        WebView view = webView(top());
        if (view == null) {
            return "no web window";
        }
        shadowOf(view).getWebViewClient().onReceivedError(view, errorCode, "load failed", shadowOf(view).getLastLoadedUrl());
        return "page failed " + errorCode;
    }
}
