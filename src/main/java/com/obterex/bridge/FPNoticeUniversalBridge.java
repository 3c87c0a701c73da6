/*
 * Gives a Unity game static entry points that take JSON strings to drive the notice SDK, and sends
 * the results back to a Unity game object through UnitySendMessage. Every reply goes to the object
 * name stored by setGameObject and always to the method FPSDKNoticeUniversalCallback, so
 * setGameObject must be called before any reply is sent. init configures the SDK singleton on the
 * calling thread, while isShow, isNewData, open and close post their work to the UI thread. Each
 * reply is a JSON envelope built by buildJson with code, type, message and data fields.
 */
package com.obterex.bridge;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.obterex.sdk.notice.FPNoticeCallback;
import com.obterex.sdk.notice.FPNoticeSDK;
import com.obterex.sdk.notice.OnIsShowCallback;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FPNoticeUniversalBridge {
    /**
     * Shared by every reply; it is null until setGameObject is called, and a later call sends all
     * later replies to the new object.
     */
    private static String sGameObjectName;

    public static void setGameObject(String gameObjectName) {
        FunLog.i("[FPNoticeUniversalBridge|from] gameObjectName: {0}", gameObjectName);
        sGameObjectName = gameObjectName;
    }

    public static void init(String json) {
        FunLog.i("[FPNoticeUniversalBridge|from] init: {0}", json);
        JSONObject jObject = FunJson.toJObject(json);
        String apiUrl = FunJson.optString(jObject, "apiUrl", "");
        String appId = FunJson.optString(jObject, "appId", "");
        String channel = FunJson.optString(jObject, "channel", "");
        String subChannel = FunJson.optString(jObject, "subChannel", "");
        String dataJson = FunJson.optString(jObject, "jsonData", "");
        HashMap<String, Object> jsonData = getStringObjectHashMap(dataJson);
        // apiUrl is passed as both URL arguments of initWithBaseUrl, and the Activity is whatever
        // FunSdk holds at the moment of the call.
        FPNoticeSDK.getInstance().initWithBaseUrl(FunSdk.getActivity(), apiUrl, apiUrl, appId, channel, subChannel, jsonData);
    }

    /**
     * Copies each top-level key of the jsonData object into a map and keeps nested values as JSON
     * objects or arrays. An empty object gives an empty map, and if reading a value fails the
     * error is logged and the keys copied so far are returned.
     */
    private static HashMap<String, Object> getStringObjectHashMap(String dataJson) {
        JSONObject jsonObject = FunJson.toJObject(dataJson);
        HashMap<String, Object> result = new HashMap<>();
        if (jsonObject.length() > 0) {
            try {
                Iterator<String> iterator = jsonObject.keys();
                String key;
                Object value;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    value = jsonObject.get(key);
                    result.put(key, value);
                }
            } catch (JSONException e) {
                FunLog.w("[FPNoticeUniversalBridge|from] JsonUtil|toMap: {0}", "sonObject to map failed: " + e);
            }
        }
        return result;
    }

    public static void isShow(String json) {
        FunLog.i("[FPNoticeUniversalBridge|from] isShow: {0}", json);
        ThreadUtil.runOnUI(() -> {
            JSONObject jObject = FunJson.toJObject(json);
            String scene = FunJson.optString(jObject, "scene", "");
            String lang = FunJson.optString(jObject, "lang", "");
            String accountId = FunJson.optString(jObject, "accountId", "");
            String serverId = FunJson.optString(jObject, "serverId", "");
            String roleId = FunJson.optString(jObject, "roleId", "");
            String roleLevel = FunJson.optString(jObject, "roleLevel");

            // The reply has type isShow, an empty message and data such as {"isShow":true}, with
            // the flag sent as a boolean.
            FPNoticeSDK.getInstance().noticeIsShowWithType(scene, lang, accountId, serverId, roleId, roleLevel, new OnIsShowCallback() {
                @Override
                public void callback(boolean isShow) {
                    FunLog.i("[FPNoticeUniversalBridge|to] ,callback isShow", isShow);
                    JSONObject data = new JSONObject();
                    FunJson.put(data, "isShow", isShow);
                    JSONObject jsonObject = buildJson(0, "isShow", "", data);
                    UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKNoticeUniversalCallback", jsonObject.toString());
                }
            });
        });
    }
    public static void isNewData(String json) {
        FunLog.i("isNewData [FPNoticeUniversalBridge|from] isShow: {0}", json);
        ThreadUtil.runOnUI(() -> {
            JSONObject jObject = FunJson.toJObject(json);
            String scene = FunJson.optString(jObject, "scene", "");
            String lang = FunJson.optString(jObject, "lang", "");
            String accountId = FunJson.optString(jObject, "accountId", "");
            String serverId = FunJson.optString(jObject, "serverId", "");
            String roleId = FunJson.optString(jObject, "roleId", "");
            String roleLevel = FunJson.optString(jObject, "roleLevel");

            FPNoticeSDK.getInstance().noticeIsNetData(scene, lang, accountId, serverId, roleId, roleLevel, new OnIsShowCallback() {
                @Override
                public void callback(boolean isNewData) {
                    FunLog.i("isNewData [FPNoticeUniversalBridge|to] ,callback isShow", isNewData);
                    JSONObject data = new JSONObject();
                    // Unlike isShow, the flag is sent as a number and the message is "ok", so true
                    // becomes {"isNewData":1} and false becomes {"isNewData":0}.
                    FunJson.put(data, "isNewData", isNewData ? 1 : 0);
                    JSONObject jsonObject = buildJson(0, "isNewData", "ok", data);
                    UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKNoticeUniversalCallback", jsonObject.toString());
                }
            });
        });
    }


    public static void open(String json) {
        FunLog.i("[FPNoticeUniversalBridge|from] open: {0}", json);
        ThreadUtil.runOnUI(()->{
            JSONObject jObject = FunJson.toJObject(json);
            String scene = FunJson.optString(jObject, "scene", "");
            String lang = FunJson.optString(jObject, "lang", "");
            String accountId = FunJson.optString(jObject, "accountId", "");
            String serverId = FunJson.optString(jObject, "serverId", "");
            String roleId = FunJson.optString(jObject, "roleId", "");
            String roleLevel = FunJson.optString(jObject, "roleLevel");
            // The request id is the current time in milliseconds plus a random value from 1 to
            // 1000, added as numbers before the conversion to a string: at 5000 ms with a draw of
            // 37 it is "5037".
            Random random = new Random();
            int newRandom = random.nextInt(1000) + 1;
            FPNoticeSDK.getInstance().open(scene, accountId, serverId, roleId,  String.valueOf(System.currentTimeMillis() +newRandom), false, lang, roleLevel, new FPNoticeCallback() {
                @Override
                public void onJavaScriptCallback(String func, Map<String, String> args) {

                }

                @Override
                public void onClosed() {
                    FunLog.i("[FPNoticeUniversalBridge|to] ,onClosed");
                    JSONObject jsonObject = buildJson(0, "close", "", null);
                    UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKNoticeUniversalCallback", jsonObject.toString());
                }
            });
            // The open reply is sent right after open is requested, without waiting for the notice
            // to appear, and a close reply follows later through onClosed.
            JSONObject jsonObject = buildJson(0, "open", "", null);
            UnityPlayer.UnitySendMessage(sGameObjectName, "FPSDKNoticeUniversalCallback", jsonObject.toString());
        });
    }
    public static void close() {
        FunLog.i("[FPNoticeUniversalBridge|from] close");
        // Only posts the close request to the UI thread and sends no reply of its own.
        ThreadUtil.runOnUI(() -> FPNoticeSDK.getInstance().close());
    }
    /**
     * Every call in this class passes code 0, and the open and close replies pass null data.
     */
    private static JSONObject buildJson(int code,  String type, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        FunJson.put(json, "code", code);
        FunJson.put(json, "type", type);
        FunJson.put(json, "message", msg);
        FunJson.put(json, "data", data);
        return json;
    }
}
