// A stand-in for Unity's com.unity3d.player.UnityPlayer, because the Unity engine is not served here.
// It holds only what the project calls: the current activity, the player view the host activity
// shows, and UnitySendMessage, which has no game to reach and so logs each message and keeps it in
// a list that runs and tests read through sentMessages().
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** The activity hosting the player; set by UnityPlayerActivity.onCreate. */
    public static volatile Activity currentActivity;

    /** Every message sent to the game, in order, as {gameObject, method, message}. */
    private static final List<String[]> SENT = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
        synchronized (SENT) {
            SENT.add(new String[]{gameObject, method, message});
        }
    }

    /** A copy of the messages sent so far, each {gameObject, method, message}. */
    public static List<String[]> sentMessages() {
        synchronized (SENT) {
            return Collections.unmodifiableList(new ArrayList<>(SENT));
        }
    }

    /** Forgets the messages sent so far (for tests that share one process). */
    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
