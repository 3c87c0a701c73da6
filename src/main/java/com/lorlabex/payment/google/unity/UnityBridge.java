/*
 * Bridges Unity script calls to the Google payment singleton and routes its results back to a
 * Unity game object. Each incoming call is logged and then run on the UI thread through
 * ThreadUtil. Results come back through the callback registered in paymentInit. That callback
 * sends each result as a JSON string, by name, to the object stored by setGameObject, so
 * setGameObject must be called before any result arrives.
 */
package com.lorlabex.payment.google.unity;

import com.lorlabex.payment.google.KGGooglePayCallback;
import com.lorlabex.payment.google.KGGooglePayment;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.unity.KGUnityHelper;

import org.json.JSONObject;

public class UnityBridge {

    private static final String TAG_GP = "[sdk-log-gp-pay]";

    /**
     * Read when each callback fires, not when it is registered, so a later setGameObject call
     * redirects every later result.
     */
    private static String GAME_OBJECT_NAME;

    public static void setGameObject(String gameObject) {
        KGLog.i(TAG_GP, "[from-unity|setGameObject]==> gameObject: ", gameObject);
        GAME_OBJECT_NAME = gameObject;
    }

    public static void paymentInit(final String jsonStr) {
        KGLog.i(TAG_GP, "[from-unity|paymentInit]==> itemIdsJsonString: ", jsonStr);
        // The single callback passed here also receives pay and consume results, so pay and
        // consumePurchase report back only after paymentInit has run.
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().initProductList(jsonStr, new KGGooglePayCallback() {
            @Override
            public void onGetProductList(JSONObject value) {
                String result = value.toString();
                KGLog.i(TAG_GP, "[to-unity|onGetProductList]==> ", result);
                KGUnityHelper.sendToUnity(GAME_OBJECT_NAME, "nativeInitFinishCallback", result);
            }

            @Override
            public void onPayResult(JSONObject value) {
                String result = value.toString();
                KGLog.i(TAG_GP, "[to-unity|onPayResult]==> ", result);
                KGUnityHelper.sendToUnity(GAME_OBJECT_NAME, "nativePayFinishCallback", result);
            }

            @Override
            public void onConsumeResult(JSONObject value) {
                String result = value.toString();
                KGLog.i(TAG_GP, "[to-unity|onConsumeResult]==> ", result);
                KGUnityHelper.sendToUnity(GAME_OBJECT_NAME, "nativeConsumeFinishCallback", result);
            }
        }));
    }

    public static void pay(String itemId, String payload) {
        KGLog.i_F(TAG_GP, "[from-unity|pay]==> itemId:{0}, payload:{1}", itemId, payload);
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().pay(itemId, payload));
    }

    /**
     * Same as the two-argument pay, but also passes uid through to the payment singleton.
     */
    public static void pay(String itemId, String payload, String uid) {
        KGLog.i_F(TAG_GP, "[from-unity|pay]==> itemId:{0}, payload:{1}, uid:{2}", itemId, payload, uid);
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().pay(itemId, payload, uid));
    }

    public static void consumePurchase(String purchase) {
        KGLog.i(TAG_GP, "[from-unity|consumePurchase]==> ", purchase);
        ThreadUtil.runOnUI(() -> KGGooglePayment.Instance().consumePurchase(purchase));
    }
}
