package com.lorlabex.sdk.payment.funpay;

/**
 * Receives the FunPay results as JSON strings with errorCode/errorMessage: the products of init,
 * and the outcome of a pay window.
 */
public interface IapCallback {

    void localizedProducts(String json);

    void payResult(String json);
}
