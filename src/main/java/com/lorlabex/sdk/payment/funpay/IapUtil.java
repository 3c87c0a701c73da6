/*
 * Static helpers for the FunPay payment module. They convert a server product record into the
 * product JSON shape, guard entry points against repeated taps, and intercept WebView navigations
 * to non-web schemes. The tap guard keeps one static timestamp, so every caller of isQuickClick
 * shares the same 800 ms window.
 */
package com.lorlabex.sdk.payment.funpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.bi_helper.BiHelper;
import com.lorlabex.tools.webview.SdkWebView;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class IapUtil {

    private static long lastTime;

    /**
     * Maps product_id, currency and price to productId, price_currency_code, price and
     * price_amount_micros; title and description are always empty. A missing or non-numeric price
     * gives NaN, and the BigDecimal constructor rejects NaN with NumberFormatException.
     */
    public static JSONObject parseProduct(JSONObject in) {
        JSONObject out = new JSONObject();
        double price = in.optDouble("price");
        // Going through Double.toString keeps the short decimal text rather than the exact binary
        // value, so 4.99 gives "4.99", and 1.0E-4 gives "0.00010" instead of scientific notation.
        String priceAmountMicros = new BigDecimal(Double.toString(price)).toPlainString();
        JsonUtil.put(out, "productId", in.optString("product_id"));
        JsonUtil.put(out, "price_currency_code", in.optString("currency"));
        // This concatenates the double as text, so the symbol "$" with a price of 5 gives "$5.0".
        JsonUtil.put(out, "price", in.optString("currency_symbol") + price);
        JsonUtil.put(out, "price_amount_micros", priceAmountMicros);
        JsonUtil.put(out, "title", "");
        JsonUtil.put(out, "description", "");
        return out;
    }

    public static String fixNull(String original) {
        return original == null ? "" : original;
    }

    /**
     * Returns false and records the time only when more than 800 ms have passed since the last
     * accepted call, and rejected calls do not move the timestamp. For example, after a call
     * accepted at 1000 ms, a call at 1800 ms is rejected because the gap is not above 800, and a
     * call at 1801 ms passes.
     */
    public static boolean isQuickClick() {
        long current = SystemClock.elapsedRealtime();
        if (current - lastTime > 800) {
            lastTime = current;
            return false;
        }
        return true;
    }

    public static Uri fixUri(Uri uri, String url) {
        return uri == null ? Uri.parse(url) : uri;
    }

    public static boolean handleWebUrlInterceptor(SdkWebView webView, WebView view, Uri uri, String url) {
        // Any scheme other than http or https (both match the prefix) is handed to the system as
        // an ACTION_VIEW intent and reported as handled; the built-in error-refresh page is the
        // one exception. The method returns true even when the launch fails.
        if (!url.startsWith("http") && !"local://sdk.default.html/error/refresh".equals(url)) {
            Activity activity = KGTools.getActivity();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, fixUri(uri, url)));
            } catch (Throwable e) {
                // The launch throws when no app can handle the scheme. The user then sees a
                // generic toast, and a BI event records the current page URL and the failing
                // target.
                Toast.makeText(activity, "Error: -999", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject data = new JSONObject();
                    JsonUtil.put(data, "event", "sdk_web_error");
                    JsonUtil.put(data, "bi_tag", "custom");
                    JsonUtil.put(data, "sdk_module", "funpay");
                    JsonUtil.put(data, "sdk_method", "IapUtil.handleWebUrlInterceptor");
                    JsonUtil.put(data, "sdk_open_url", view.getUrl());
                    JsonUtil.put(data, "sdk_error", url + " | " + e);
                    BiHelper.sendBi(data);
                } catch (Throwable t) {
                    // A failure while reporting is only logged, so nothing thrown here escapes the
                    // interceptor.
                    Log.w("sdk-log-funPay", "IapUtil.handleWebUrlInterceptor: report bi fail", t);
                }
            }
            return true;
        }
        return false;
    }

}
