/*
 * Runs the FunPay payment bridge as the game calls it against a local FunPayServer, with
 * UnityPlayerActivity as the host and the Unity messages read from UnityPlayer's record. setUp
 * starts the server with port 0 and keeps its base URL, clears the message record, launches the
 * activity, names the game object "FunPay" and resets IapUtil's static lastTime. await hands out
 * each matching message once by remembering its index in taken, so a test can wait for successive
 * callbacks on the same object and method. later() moves the system clock past the 800 ms gap that
 * pay and openUrl need between calls.
 */
package com.lorlabex.sdk.payment.funpay;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebViewClient;

import com.lorlabex.sdk.payment.funpay.unity.UnityBridge;
import com.lorlabex.start.WebPage;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.server.FunPayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** FunPay through its Unity bridge, as the game calls it, against the local products server. */
@RunWith(RobolectricTestRunner.class)
public class FunPayTest {

    /**
     * Sixteen-character ASCII strings, so they serve as an AES-128 key and IV when the test
     * decrypts the openid parameter.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";
    // nothing listens on port 1 of the loopback: a domain that can't be reached
    private static final String DOWN = "http://127.0.0.1:1";

    private String server;
    private UnityPlayerActivity activity;
    /**
     * Indexes into sentMessages already returned by await; JUnit builds a new instance for each
     * test, so this starts empty every time.
     */
    private final Set<Integer> taken = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        server = FunPayServer.start(0);
        UnityPlayer.clearSentMessages();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityBridge.setGameObject("FunPay");
        // the clock starts anew in each test, while the quick-click time stays
        Field last = IapUtil.class.getDeclaredField("lastTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @After
    public void tearDown() {
        UnityBridge.closeWindow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String config(String project, String main, String backup) throws Exception {
        // Both the products server and the IAP server get the main domain; a backup, when given,
        // is listed for both.
        JSONObject cfg = new JSONObject().put("projectId", project).put("lang", "en")
                .put("obterexIapProductsServer", main).put("obterexIapServer", main);
        if (backup != null) {
            cfg.put("backupDomains", new JSONObject()
                    .put("products", new JSONArray().put(backup))
                    .put("iap", new JSONArray().put(backup)));
        }
        return cfg.toString();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // An 8 s wall-clock timeout; each round idles the main looper and sleeps 10 ms so
        // background work can post results.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next message to object.method not read yet, once it arrives. */
    private JSONObject await(String object, String method) throws Exception {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            List<String[]> sent = UnityPlayer.sentMessages();
            for (int i = 0; i < sent.size(); i++) {
                // The scan starts from the beginning each time and skips taken indexes, so the
                // oldest unread match is returned.
                if (!taken.contains(i) && sent.get(i)[0].equals(object) && sent.get(i)[1].equals(method)) {
                    taken.add(i);
                    try {
                        found[0] = new JSONObject(sent.get(i)[2]);
                    } catch (Exception e) {
                        // A payload that isn't JSON fails the test from inside the supplier.
                        throw new AssertionError(e);
                    }
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // pay and openUrl drop a call within 800 ms of the last one
    private static void later() {
        // One second of system-clock time clears the 800 ms gap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private static boolean biLogged(String part) {
        // BI events are logged under this tag; the check matches a substring of the logged JSON.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[sdk-log-bi]")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initUsesBackupDomainsAndPayPageCloseSends59008() throws Exception {
        // The main domain can't be reached, so a successful init proves the backup domain was
        // used.
        UnityBridge.paymentInit("ww2", config("ww2", DOWN, server));
        JSONObject init = await("FunPay", "nativeInitFinishCallback");
        assertEquals(0, init.getInt("errorCode"));
        assertEquals(3, init.getJSONArray("products").length());
        JSONObject gems = init.getJSONArray("products").getJSONObject(0);
        assertEquals("ww2.gems.100", gems.getString("productId"));
        assertEquals("$0.99", gems.getString("price"));
        // price_amount_micros carries the same decimal amount as the price, "0.99".
        assertEquals("0.99", gems.getString("price_amount_micros"));
        // The working domain is recorded in validPayUrl after the init callback, so the test waits
        // for it.
        waitFor(() -> server.equals(FunPay.get().getConfig().validPayUrl));

        later();
        // uid is encrypted into the openid parameter with apiSecret and apiIV, and orderId becomes
        // oid.
        UnityBridge.pay("ww2.gems.100", "inapp", "{\"uid\":\"42\",\"orderId\":\"o-1\",\"apiSecret\":\"" + KEY + "\",\"apiIV\":\"" + IV + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String url = WebPage.url();
        assertTrue(url, url.startsWith(server + "/sdk/pay?openid="));
        Uri uri = Uri.parse(url);
        assertEquals("o-1", uri.getQueryParameter("oid"));
        // Decrypting openid with AES/CBC/PKCS5 and the same key and IV must give back the uid
        // "42".
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
        byte[] openid = cipher.doFinal(Base64.decode(uri.getQueryParameter("openid"), Base64.NO_WRAP));
        assertEquals("42", new String(openid, StandardCharsets.UTF_8));

        WebPage.tapClose();
        // Closing the pay page with its close button reports errorCode 59008.
        assertEquals(59008, await("FunPay", "nativePayResultCallback").getInt("errorCode"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(WebPage.top());
    }

    @Test
    public void initFailsWith59007() throws Exception {
        UnityBridge.paymentInit("ww2", config("unknown-game", server, null));
        assertEquals(59007, await("FunPay", "nativeInitFinishCallback").getInt("errorCode"));
        // The second await returns the second init's callback because the first one is already in
        // taken; an unreachable domain with no backup also gives 59007.
        UnityBridge.paymentInit("ww2", config("ww2", DOWN, null));
        assertEquals(59007, await("FunPay", "nativeInitFinishCallback").getInt("errorCode"));
    }

    @Test
    public void payPageHandlesNonHttpLinksJsAndLoadEvents() throws Exception {
        UnityBridge.paymentInit("ww2", config("ww2", server, null));
        await("FunPay", "nativeInitFinishCallback");
        later();
        UnityBridge.pay("ww2.gems.100", "inapp", "{\"uid\":\"42\",\"orderId\":\"o-2\",\"apiSecret\":\"" + KEY + "\",\"apiIV\":\"" + IV + "\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // A non-http link is taken over and started as an ACTION_VIEW intent, while an http link
        // to the server is left to the page.
        assertEquals("link taken over: true", WebPage.link("upi://pay?tr=o-2"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("upi://pay?tr=o-2", started.getDataString());
        assertEquals("link taken over: false", WebPage.link(server + "/sdk/pay/next"));

        WebPage.finish();
        assertTrue(biLogged("\"open_status\":\"finish\""));
        WebPage.fail(WebViewClient.ERROR_HOST_LOOKUP);
        // A load failure is logged with its WebViewClient error code, -2 for ERROR_HOST_LOOKUP.
        assertTrue(biLogged("\"open_status\":\"fail\",\"open_error_code\":-2"));

        // The page's close_webview JS call closes the window.
        WebPage.js("close_webview");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(WebPage.top());
    }

    @Test
    public void openUrlAndFullUrlPayReportWebEventsAndCloseWindowClosesThem() throws Exception {
        // This config names the Unity object and method for web events, so they go to Web.onWeb
        // instead of the FunPay object.
        String cfg = "{\"unity_go_name\":\"Web\",\"unity_func_name\":\"onWeb\"}";
        later();
        UnityBridge.openUrl("https://news.example/e", cfg);
        assertEquals("open_window", await("Web", "onWeb").getString("cmd"));
        // The opened URL gets an sdk_cts query parameter appended.
        assertTrue(WebPage.url().startsWith("https://news.example/e?sdk_cts="));
        // a second call right after the first is dropped
        UnityBridge.openUrl("https://news.example/other", cfg);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WebPage.url().startsWith("https://news.example/e?"));

        WebPage.js("ready");
        // Page JS calls are forwarded with from "js" and their data.
        JSONObject js = await("Web", "onWeb");
        assertEquals("js", js.getString("from"));
        assertEquals("ready", js.getString("data"));

        UnityBridge.closeWindow();
        assertEquals("destroy_window", await("Web", "onWeb").getString("cmd"));
        assertNull(WebPage.top());

        later();
        // With fullUrl, pay opens that URL directly and reports web events like openUrl, since the
        // config names Web.onWeb.
        UnityBridge.pay("ww2.gems.100", "inapp", new JSONObject(cfg).put("fullUrl", server + "/sdk/pay?oid=f-1").toString());
        assertEquals("open_window", await("Web", "onWeb").getString("cmd"));
        assertTrue(WebPage.url().startsWith(server + "/sdk/pay?oid=f-1&sdk_cts="));
        UnityBridge.closeWindow();
        assertEquals("destroy_window", await("Web", "onWeb").getString("cmd"));
        // Closing windows opened this way never reports the 59008 pay-page close result.
        for (String[] m : UnityPlayer.sentMessages()) {
            assertFalse(m[2], m[2].contains("59008"));
        }
    }
}
