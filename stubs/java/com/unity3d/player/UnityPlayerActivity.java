// A stand-in for Unity's com.unity3d.player.UnityPlayerActivity, because the Unity engine is not
// served here. It is a plain host activity: it records itself as UnityPlayer.currentActivity and
// shows a UnityPlayer view (standing for the game) as its content; like the engine's activity, it
// keeps a new intent (a link, a tapped notification) as the activity's intent. It forwards nothing
// else.
// It is an AppCompatActivity because the project's subclass installs the androidx splash screen
// and shows AppCompat dialogs.
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
