/*
 * Opens SdkWebView windows through KGTools.showKGView with JSON options and a callback that
 * collects the JSON strings the window posts. The tests check how the options shape the window,
 * how page commands sent through the JsHandler bridge act on it, and how SSL errors are answered.
 * Child views are reached by index: the WebView at 0, the loading view at 1 and the close button
 * at 2. The first two tests show that a window posts open_window when shown and destroy_window
 * once it has left its parent.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.webview.SdkWebView;
import com.lorlabex.ww2.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** SdkWebView's own options and page commands, with the window opened as Discord and FunPay open it. */
@RunWith(RobolectricTestRunner.class)
public class SdkWebViewTest {

    private final List<String> posted = new ArrayList<>();

    @Before
    public void setUp() {
        // The built activity is not kept; windows are shown through KGTools rather than through a
        // held reference.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private SdkWebView open(String options) {
        SdkWebView window = new SdkWebView("https://pay.example/page?x=1", options, posted::add);
        // Showing is posted, so idling the main looper lets the window attach and start its load.
        KGTools.showKGView(window);
        ShadowLooper.idleMainLooper();
        return window;
    }

    private static void callSdk(WebView web, String cmd) throws Exception {
        // The Robolectric shadow keeps each object added with addJavascriptInterface under its
        // name, so the page's bridge can be fetched here.
        Object bridge = shadowOf(web).getJavascriptInterface("JsHandler");
        Method callSdk = bridge.getClass().getMethod("callSdk", String.class);
        // setAccessible lets reflection call the method even when the bridge class itself is not
        // public.
        callSdk.setAccessible(true);
        callSdk.invoke(bridge, cmd);
        // Commands post their effects to the main thread, so idling makes them visible to the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void closeButtonAsDiscordOpensIt() {
        SdkWebView window = open("{\"bg_color\":\"#FF000000\",\"show_loading\":1,\"show_close\":1,\"support_js\":0}");
        WebView web = (WebView) window.getChildAt(0);
        List<View> clicked = new ArrayList<>();
        window.setCloseClickListener((self, btn) -> clicked.add(btn));

        // The loaded url keeps its query and gains an sdk_cts parameter of digits, joined with &.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://pay\\.example/page\\?x=1&sdk_cts=\\d+"));
        // With support_js 0, no bridge is added to the page.
        assertNull(shadowOf(web).getJavascriptInterface("JsHandler"));
        // With show_loading 1, the loading view stays visible after the window opens.
        assertEquals(View.VISIBLE, window.getChildAt(1).getVisibility());
        assertEquals(List.of("{\"from\":\"sdk\",\"cmd\":\"open_window\"}"), posted);

        // A click hands the button to the listener, posts click_close_window and then
        // destroy_window, and detaches the window.
        window.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicked.size());
        assertEquals(List.of("{\"from\":\"sdk\",\"cmd\":\"open_window\"}", "{\"from\":\"sdk\",\"cmd\":\"click_close_window\"}",
                "{\"from\":\"sdk\",\"cmd\":\"destroy_window\"}"), posted);
        assertNull(window.getParent());
    }

    @Test
    public void pageCommands() throws Exception {
        SdkWebView window = open("{\"show_loading\":1}");
        WebView web = (WebView) window.getChildAt(0);
        posted.clear();

        // close_loading hides the loading view and close_webview_close hides the close button;
        // both use GONE, so they free their layout space.
        callSdk(web, "close_loading");
        assertEquals(View.GONE, window.getChildAt(1).getVisibility());
        callSdk(web, "close_webview_close");
        assertEquals(View.GONE, window.getChildAt(2).getVisibility());
        String first = shadowOf(web).getLastLoadedUrl();
        // The short pause lets reload_page load a url that differs from the first; the assertion
        // below needs a new url.
        Thread.sleep(2);
        callSdk(web, "reload_page");
        assertNotEquals(first, shadowOf(web).getLastLoadedUrl());
        // An unknown command is forwarded whole as data from js.
        callSdk(web, "pay_done:42");
        assertEquals(List.of("{\"from\":\"js\",\"data\":\"pay_done:42\"}"), posted);

        callSdk(web, "close_webview");
        assertEquals("{\"from\":\"sdk\",\"cmd\":\"destroy_window\"}", posted.get(posted.size() - 1));
        assertNull(window.getParent());
    }

    @Test
    public void sslErrorsCancelUnlessIgnored() {
        // Runs the same case with ignore_ssl_error 0 and then 1.
        for (String ignore : new String[]{"0", "1"}) {
            SdkWebView window = open("{\"ignore_ssl_error\":" + ignore + "}");
            WebView web = (WebView) window.getChildAt(0);
            // Shadow.newInstanceOf builds a handler with no real connection, whose proceed and
            // cancel calls the shadow records.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                    new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("pay.example", "ca", "2020-01-01", "2030-01-01"), "https://pay.example/"));
            ShadowLooper.idleMainLooper();
            // With 1 the error is passed over; with 0 it is cancelled and load_failed is posted.
            assertEquals(ignore.equals("1"), shadowOf(handler).wasProceedCalled());
            assertEquals(ignore.equals("0"), shadowOf(handler).wasCancelCalled());
            assertEquals(ignore.equals("0"), posted.contains("{\"from\":\"sdk\",\"cmd\":\"load_failed\"}"));
            // Closing the window and clearing the list between rounds keeps the second round from
            // seeing the first one's posts.
            KGWindowManager.closeWindow(window);
            ShadowLooper.idleMainLooper();
            posted.clear();
        }
    }
}
