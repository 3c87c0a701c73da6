/*
 * Offers a Google Play purchase entry point whose init, pay and consume calls each only log an
 * error under TAG, ignoring their arguments.
 */
package com.lorlabex.sdk.Payment;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGGooglePlayIAP {

	/**
	 * The shared instance returned by getInstance; it holds no state.
	 */
	private static KGGooglePlayIAP INSTANCE = new KGGooglePlayIAP();

	public static final String TAG = "sdk-log-google";

	public static KGGooglePlayIAP getInstance() {
		return INSTANCE;
	}

	public void googlePlayIAPInit(JSONArray pIdArray, KGSDK.PaymentHandler paymentHandler) {
		KGLog.e(TAG, "no google pay");
	}

	public void pay(String pid, String payJson) {
		KGLog.e(TAG, "no google pay");
	}

	public void consumePurchase(JSONObject jsonObject) {
		KGLog.e(TAG, "no google pay");
	}

}
