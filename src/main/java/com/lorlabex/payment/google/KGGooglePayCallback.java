/*
 * Receives JSON results of product lookup, purchase and consume operations.
 */
package com.lorlabex.payment.google;

import org.json.JSONObject;

public interface KGGooglePayCallback {

    void onGetProductList(JSONObject result);

    void onPayResult(JSONObject result);

    void onConsumeResult(JSONObject result);

}
