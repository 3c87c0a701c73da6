/*
 * Static entry points that Unity calls on the Android side. Most forward to the FunPay singleton
 * on the UI thread and send results back as Unity messages. The init callbacks read the object
 * name stored by setGameObject when each one fires, so it needs to be set before results arrive.
 * pay and openUrl share IapUtil's tap guard, so either call within 800 ms of an accepted one is
 * dropped.
 */
package com.lorlabex.sdk.payment.funpay.unity;

import android.text.TextUtils;

import com.lorlabex.sdk.payment.funpay.FunPay;
import com.lorlabex.sdk.payment.funpay.IapCallback;
import com.lorlabex.sdk.payment.funpay.IapUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.unity.KGUnityHelper;
import com.lorlabex.tools.webview.DataCallback;

import org.json.JSONObject;

public final class UnityBridge {

    /**
     * The Unity object that receives init and payment results; it stays null until setGameObject
     * runs.
     */
    private static String GAME_OBJECT_NAME;

    public static void setGameObject(final String gameObject) {
        KGLog.d("sdk-log-funPay", "[from-unity|setGameObject]==> gameObject: " + gameObject);
        GAME_OBJECT_NAME = gameObject;
    }

    public static void paymentInit(final String gameId, final String data) {
        KGLog.i("sdk-log-funPay", "[from-unity|paymentInit] data: ", data);

        // Product lists and payment results reach Unity through nativeInitFinishCallback and
        // nativePayResultCallback on the stored game object.
        ThreadUtil.runOnUI(() -> FunPay.get().init(data, new IapCallback() {
            @Override
            public void localizedProducts(String json) {
                KGLog.i("sdk-log-funPay", "[to-unity|localizedProducts] msg: ", json);
                KGUnityHelper.sendToUnity(GAME_OBJECT_NAME, "nativeInitFinishCallback", json);
            }

            @Override
            public void payResult(String json) {
                KGLog.i("sdk-log-funPay", "[to-unity|onPayResult] msg: ", json);
                KGUnityHelper.sendToUnity(GAME_OBJECT_NAME, "nativePayResultCallback", json);
            }
        }));
    }

    public static void pay(final String productId, final String productType, final String payExtJson) {
        KGLog.i_F("sdk-log-funPay", "[from-unity|pay] productId:{0}, payExtJson:{1}", productId, payExtJson);

        // The guard runs on the calling thread before anything is posted, so a rejected tap never
        // reaches the UI thread. The same window also covers openUrl.
        if (IapUtil.isQuickClick()) {
            KGLog.d("sdk-log-funPay", "[from-unity|pay] quick click, ignore...");
            return;
        }
        ThreadUtil.runOnUI(() -> {
            JSONObject extJson = JsonUtil.buildJSONObject(payExtJson);

            String unityGameObject = extJson.optString("unity_go_name");
            String unityCallback = extJson.optString("unity_func_name");

            // A per-call callback needs both unity_go_name and unity_func_name; if either is
            // missing or empty, FunPay receives a null callback.
            boolean isEmpty = TextUtils.isEmpty(unityGameObject) || TextUtils.isEmpty(unityCallback);

            DataCallback dataCallback = isEmpty ? null : (data) -> KGUnityHelper.sendToUnity(unityGameObject, unityCallback, data);

            FunPay.get().pay(productId, extJson, dataCallback);
        });
    }

    public static void openUrl(final String url, final String cfg) {
        KGLog.i_F("sdk-log-funPay", "[from-unity|openUrl] url: {0}, cfg: {1}", url, cfg);

        if (IapUtil.isQuickClick()) {
            KGLog.d("sdk-log-funPay", "[from-unity|openUrl] quick click, ignore...");
            return;
        }
        ThreadUtil.runOnUI(() -> {
            JSONObject extJson = JsonUtil.buildJSONObject(cfg);

            String unityGameObject = extJson.optString("unity_go_name");
            String unityCallback = extJson.optString("unity_func_name");

            boolean isEmpty = TextUtils.isEmpty(unityGameObject) || TextUtils.isEmpty(unityCallback);

            // Same rule as in pay: without both names, the callback is null.
            DataCallback dataCallback = isEmpty ? null : (data) -> KGUnityHelper.sendToUnity(unityGameObject, unityCallback, data);

            FunPay.get().openUrl(url, extJson, dataCallback);
        });
    }

    /**
     * Runs on the caller's thread, unlike the other entry points, which post their work to the UI
     * thread.
     */
    public static void closeWindow() {
        FunPay.get().closeWindow();
    }

}
