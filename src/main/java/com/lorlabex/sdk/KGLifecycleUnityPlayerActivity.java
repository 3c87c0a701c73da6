/*
 * Hosts the Unity player and relays its Android lifecycle events to the KGActivityLifecycle hub
 * and the KGSDK singleton, keeping KGTools' current activity set to this instance. Activity
 * results reach both hubs, while permission results go only to KGPermissions. A back key press can
 * be swallowed when KGWindowManager asks for it. On API 28 and above the window is kept out of the
 * display cutout.
 */
package com.lorlabex.sdk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;

import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.unity3d.player.UnityPlayerActivity;

public class KGLifecycleUnityPlayerActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
  


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate, as the AndroidX splash-screen
        // library requires.
        SplashScreen.installSplashScreen(this);
        KGTools.setCurrentActivity(this);
        // KGSDK gets the activity before the Unity base class is created, so its context and the
        // launch intent's deep-link data are ready early; KGActivityLifecycle is told only after
        // super.onCreate.
        KGSDK.getInstance().onCreate(this);
        super.onCreate(savedInstanceState);
        KGActivityLifecycle.instance().onCreated(this, savedInstanceState);

        // layoutInDisplayCutoutMode exists only from API 28, so the helper is reached only behind
        // this check; NEVER keeps the window content out of the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = this.getWindow()
                    .getAttributes();
            DisplayCutoutModeHelper.setLayoutInDisplayCutoutMode(lp,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
            // The attributes are written back because changing the returned LayoutParams alone
            // does not update the window.
            this.getWindow().setAttributes(lp);
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KGTools.setCurrentActivity(this);
        // KGSDK.onNewIntent itself notifies KGActivityLifecycle, using the activity from KGTools,
        // so the current activity is set on the line above first.
        KGSDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KGActivityLifecycle.instance().onRestarted(this);
        KGSDK.getInstance().onRestart(this);
    }

    @Override
    protected void onStart() {
        KGTools.setCurrentActivity(this);

        super.onStart();
        KGActivityLifecycle.instance().onStarted(this);
        KGSDK.getInstance().onStart(this);
    }

    @Override 
    protected void onResume() {
        super.onResume();
        KGTools.setCurrentActivity(this);
        KGActivityLifecycle.instance().onResumed(this);
        KGSDK.getInstance().onResume(this);
    }

    @Override 
    protected void onPause() {
        super.onPause();
        KGTools.setCurrentActivity(this);
        KGActivityLifecycle.instance().onPaused(this);
        KGSDK.getInstance().onPause(this);
    }

    @Override 
    protected void onStop() {
        super.onStop();
        KGTools.setCurrentActivity(this);
        KGActivityLifecycle.instance().onStopped(this);
        KGSDK.getInstance().onStop(this);
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        KGActivityLifecycle.instance().onDestroyed(this);
        KGSDK.getInstance().onDestroy(this);

    }
        
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Returning true swallows the back press; other keys, and back presses not consumed,
            // go on to Unity.
            if (KGWindowManager.isConsumeBackPressed()){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
        
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The lifecycle hub sees the result first, then every callback registered with KGSDK.
        KGActivityLifecycle.instance().onActivityResult(this, requestCode, resultCode, intent);
        KGSDK.getInstance().onActivityResult(requestCode, resultCode, intent);
    }
        
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go only to KGPermissions, not to KGSDK's registered callbacks.
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
