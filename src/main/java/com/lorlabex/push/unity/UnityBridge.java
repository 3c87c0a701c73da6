/*
 * Relays push-notification requests from Unity to KGPush.Impl() and sends device tokens and
 * incoming push messages back to a Unity game object. Each entry method first checks KGPush.Impl()
 * and, if it is null, logs a warning and returns without effect. The static goName set by
 * setGameObject is read only when a callback fires, so a name set later still applies to a handler
 * registered earlier.
 */
package com.lorlabex.push.unity;

import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.unity.KGUnityHelper;

public class UnityBridge {

    /**
     * Target game object for every sendToUnity call; null until setGameObject runs.
     */
    private static String goName;

    public static void setGameObject(String goName) {
        KGLog.d_F("[sdk-log-push]", "[UnityBridge|setGameObject] goName: {0}", goName);
        UnityBridge.goName = goName;
    }

    public static void sendNotification(String name, String title, String msg, String data, String sound, int delaySecond) {
        KGLog.d_F("[sdk-log-push]", "[UnityBridge|from-unity] n:{0},t:{1},m:{2},s:{3},d:{4}", name, title, msg, sound, data);
        if (KGPush.Impl() == null) {
            KGLog.w("[sdk-log-push]", "[UnityBridge|sendNotification] KGPushImpl is null");
            return;
        }
        // Arguments pass through unchanged, including delaySecond, which is not checked for zero
        // or negative values here.
        KGPush.Impl().sendLocalNotification(name, title, msg, data, sound, delaySecond);
    }

    public static void cancelAllNotification() {
        KGLog.d("[sdk-log-push]", "UnityBridge|from-unity|cancelAllNotification");
        if (KGPush.Impl() == null) {
            KGLog.w("[sdk-log-push]", "[UnityBridge|cancelAllNotification] KGPushImpl is null");
            return;
        }
        KGPush.Impl().cancelAllNotificationAndAlarm();
    }

    public static void setPushNotificationHandler() {
        KGLog.i("[sdk-log-push]", "UnityBridge|from-unity|setPushNotificationHandler");
        if (KGPush.Impl() == null) {
            KGLog.w("[sdk-log-push]", "[UnityBridge|setPushNotificationHandler] KGPushImpl is null");
            return;
        }
        // The handler forwards each string to Unity under the method names nativePushDeviceToken
        // and nativePushNotificationMessage.
        KGPush.Impl().setPushNotificationHandler(new KGPush.PushNotificationHandler() {
            @Override
            public void receivePushDeviceToken(String deviceToken) {
                KGLog.i("[sdk-log-push]", "UnityBridge|to-unity|receivePushDeviceToken: ", deviceToken);
                // goName is read at call time, not captured when the handler was created.
                KGUnityHelper.sendToUnity(goName, "nativePushDeviceToken", deviceToken);
            }

            @Override
            public void receivePushNotificationMessage(String message) {
                KGLog.i("[sdk-log-push]", "UnityBridge|to-unity|receivePushNotificationMessage: ", message);
                KGUnityHelper.sendToUnity(goName, "nativePushNotificationMessage", message);
            }
        });
    }

}
