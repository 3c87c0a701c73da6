package com.lorlabex.start;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.widget.fun_view.FPWebLayoutView;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * The page and the player's part in the top web page of the milavia base (FPWebLayoutView, e.g.
 * the universal notice), for calls files and tests: under Robolectric no web engine loads it.
 * Each returns what it did, or "no web page".
 */
public final class FunPage {

    private FunPage() {
    }

    /** The top FPWebLayoutView shown over the game, or null. */
    public static FPWebLayoutView top() {
        ViewGroup content = FunSdk.getActivity().findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof FPWebLayoutView) {
                return (FPWebLayoutView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The page engine loads the page from its server: "status url". */
    public static String load() throws Exception {
        FPWebLayoutView page = top();
        if (page == null) {
            return "no web page";
        }
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode() + " " + url;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page has loaded, as a web engine tells it: its progress reaches 100 (to the chrome
     * client, where the page has one) and the page finishes (to the web view client).
     */
    public static String loaded() {
        FPWebLayoutView page = top();
        if (page == null) {
            return "no web page";
        }
        WebView web = page.getWebView();
        if (shadowOf(web).getWebChromeClient() != null) {
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return "page loaded";
    }

    /** The page goes to a URL (a link, or its script setting location): true when the SDK took it. */
    public static String link(String url) {
        FPWebLayoutView page = top();
        if (page == null) {
            return "no web page";
        }
        WebView web = page.getWebView();
        return "link taken over: " + shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The player taps the page's close button (the child after the web view). */
    public static String tapClose() {
        FPWebLayoutView page = top();
        if (page == null) {
            return "no web page";
        }
        page.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return "tapped close";
    }
}
