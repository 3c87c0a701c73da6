package com.lorlabex.sdk.payment.funpay;

public final class Const {

    // window group and id of the FunPay web windows, so closeWindow closes all of them
    public static final String ID__VIEW_GROUP = "kg-sdk-funpay";

    private Const() {
    }
}
