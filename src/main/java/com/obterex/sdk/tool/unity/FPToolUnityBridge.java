/*
 * Bridges calls from Unity to the picture, save and screenshot features and reports each result
 * back to a Unity GameObject. setGameObject records the receiver name used by every later message
 * and passes the Unity activity's application and context to FPTool. Until it runs, messages go
 * out with a null GameObject name. Results travel as strings through a reflective call to
 * UnityPlayer.UnitySendMessage. The Unity activity is also looked up by reflection and cached.
 */
package com.obterex.sdk.tool.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.tool.FPPictureSelector;
import com.obterex.sdk.tool.callback.Callback;
import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.tool.screenshot.ScreenShotHelper;
import com.obterex.sdk.tool.util.FPTool;
import com.obterex.sdk.tool.util.FunJson;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class FPToolUnityBridge {

    /**
     * Cached Unity activity; getUnityActivity refreshes it when it is null or destroyed.
     */
    private static Activity currentActivity = null;

    /**
     * unity receiver message GameObject name
     */
    private static String GAME_OBJECT_NAME = null;

    /**
     * Resolved once and reused. If the lookup throws, it stays null and the next send tries again.
     */
    private static Method sendMessageMethod = null;


    public static void setGameObject(String gameObject) {
        GAME_OBJECT_NAME = gameObject;

        Activity activity = getUnityActivity();
        if (activity != null) {
            FPTool.setApplication(activity.getApplication());
            FPTool.setContext(activity);
        }
    }

    /**
     * @param source 图片来源:0:相册;1:相机
     * @param width  裁剪宽度
     * @param height 裁剪高度
     * @param crop   是否裁剪:0:不裁剪;其他:裁剪
     */
    public static void selectPicture(final int source, int width, int height, int crop) {
        //不裁剪
        if (crop == 0) {
            // A crop value of 0 forces both sizes to 0 before they reach the selector; any other
            // crop value passes the given sizes through unchanged.
            width = 0;
            height = 0;
        }

        final Callback<String> callback = new Callback<String>() {
            @Override
            public void callback(String msg) {
                JSONObject data = FunJson.put(null, "authStatus", 1);
                FunJson.put(data, "imagePath", msg);
                sendMsgToUnity("FPSDKToolCallback", data.toString());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // Error code -3 reports authStatus 0, and every other failure still reports 1;
                // imagePath is always empty on failure.
                JSONObject data = FunJson.put(null, "authStatus", errCode == -3 ? 0 : 1);
                FunJson.put(data, "imagePath", "");
                sendMsgToUnity("FPSDKToolCallback", data.toString());
            }
        };

        // Sources other than 0 and 1 do nothing, and Unity receives no message.
        switch (source) {
            case 0:
                FPPictureSelector.selectPicture(getUnityActivity(), width, height, callback);
                break;
            case 1:
                FPPictureSelector.camera(getUnityActivity(), width, height, callback);
                break;
            default:
        }
    }

    public static void savePicture(String path, byte[] data, int quality) {
        FPPictureSelector.savePicture(getUnityActivity(), path, data, quality, new Callback<String>() {
            @Override
            public void callback(String imagePath) {
                // On success the path goes to Unity as a bare string, while failures are wrapped
                // in JSON with code and message.
                sendMsgToUnity("FPSDKToolCallback", imagePath);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                JSONObject data = FunJson.put(null, "code", errCode);
                FunJson.put(data, "message", errMsg);
                sendMsgToUnity("FPSDKToolCallback", data.toString());
            }
        });
    }

    /**
     * 注册截屏监听
     */
    public static void registerScreenShotListener() {
        final Activity activity = getUnityActivity();
        if (activity != null) {
            // init runs on the activity's UI thread. With no Unity activity available, nothing is
            // registered and no message is sent.
            activity.runOnUiThread(() -> {
                ScreenShotHelper.getInstance().init(activity, new Callback<String>() {
                    @Override
                    public void callback(String path) {
                        JSONObject data = FunJson.put(null, "code", 0);
                        FunJson.put(data, "imagePath", path);
                        sendMsgToUnity("FPSDKScreenShotCallback", data.toString());
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        JSONObject data = FunJson.put(null, "code", errCode);
                        FunJson.put(data, "msg", errMsg);
                        sendMsgToUnity("FPSDKScreenShotCallback", data.toString());
                    }
                });
            });
        }
    }

    private static void sendMsgToUnity(String method, String msg) {
        // An empty method name drops the message without logging.
        if (TextUtils.isEmpty(method)) {
            return;
        }
        // Any failure, including UnityPlayer not being on the classpath, is logged and swallowed,
        // so callers never see an exception.
        try {
            if (sendMessageMethod == null) {
                Class UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                // public static void UnitySendMessage(String gameObject, String methodName, String message)
                sendMessageMethod = UnityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            if (sendMessageMethod != null) {
                sendMessageMethod.invoke(null, GAME_OBJECT_NAME, method, msg);
            }
        } catch (Throwable e) {
            FunLog.w("[FPTools.UnityBridge] send msg to unity failed", e);
        }
    }

    /**
     * 获取当前 unity 的主 Activity 即启动的 Activity
     * 从 unity activity 实例调用可以缓存 unity 的 currentActivity
     */
    private static Activity getUnityActivity() {
        try {
            // The activity is cached and read again once it is destroyed, so a recreated Unity
            // activity is picked up.
            if (currentActivity == null || currentActivity.isDestroyed()) {
                Class UnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                // 反射 public static Activity currentActivity;
                currentActivity = (Activity) (UnityPlayer.getField("currentActivity").get(null));
            }
        } catch (Throwable e) {
            FunLog.w("[FPTools.UnityBridge] send msg to unity failed", e);
        }
        return currentActivity;
    }
}
