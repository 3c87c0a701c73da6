package com.lorlabex.tools.unity;

import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

/**
 * Sends results to the game: UnityPlayer.UnitySendMessage(gameObject, method, message).
 */
public final class KGUnityHelper {

    private static final String TAG = "[sdk-log-unity]";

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

    /**
     * Device data found after start (e.g. "oaid"). Nothing in the SDK reads it back, so it is only
     * logged.
     */
    public static void updateData(String key, String value) {
        KGLog.d(TAG, "[KGUnityHelper|updateData]==> ", key, ": ", value);
    }
}
