/*
 * Entry points Unity calls into the notice module. init gives KGNotice the config and a listener
 * that forwards each native message to the Unity object saved by setGameObject, calling its
 * nativeNoticeCallback method, so setGameObject must run before any message arrives. sendMessage
 * and cleanAllNoticeWindow switch to the UI thread before calling KGNotice.
 */
package com.lorlabex.notice.unity;

import com.lorlabex.notice.KGNotice;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

public class UnityBridge {

    private static String sGoName;

    // game object
    public static void setGameObject(String goName) {
        sGoName = goName;
    }

    public static void init(String config) {
        KGLog.d("[sdk-log-notice]", "[init|fromUnity] config: " + config);
        KGNotice.get().initWithConfig(config, msg -> {
            KGLog.i("[sdk-log-notice]", "[to-unity] msg: ", msg);
            UnityPlayer.UnitySendMessage(sGoName, "nativeNoticeCallback", msg);
        });
    }

    public static void sendMessage(String msg) {
        KGLog.d("[sdk-log-notice]", "[sendMessage|fromUnity] msg: " + msg);
        ThreadUtil.runOnUI(() -> KGNotice.get().sendMessage(msg));
    }

    public static void cleanAllNoticeWindow() {
        KGLog.d("[sdk-log-notice]", "[cleanAllNoticeWindow|fromUnity]");
        ThreadUtil.runOnUI(() -> KGNotice.get().cleanAllNoticeWindow());
    }
}
