package com.lorlabex.tools.unity;

import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends results to the game: UnityPlayer.UnitySendMessage(gameObject, method, message).
 */
public final class KGUnityHelper {

    private static final String TAG = "[sdk-log-unity]";

    /**
     * Device data found after start (e.g. "oaid"), kept for the game.
     */
    private static final Map<String, String> sData = new ConcurrentHashMap<>();

    private KGUnityHelper() {
    }

    public static void sendToUnity(String gameObject, String method, String message) {
        KGLog.d(TAG, "[KGUnityHelper|sendToUnity]==> ", gameObject, ".", method, ": ", message);
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, message == null ? "" : message);
        } catch (Throwable e) {
            KGLog.e(TAG, "[KGUnityHelper|sendToUnity]==> send failed: " + gameObject + "." + method, e);
        }
    }

    public static void updateData(String key, String value) {
        if (key != null && value != null) {
            sData.put(key, value);
        }
    }
}
