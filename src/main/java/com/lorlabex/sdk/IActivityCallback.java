/*
 * Declares one hook per Android Activity lifecycle, result and permission event, with the same
 * arguments as the matching Activity callback.
 */
package com.lorlabex.sdk;

import android.content.Intent;
import android.content.res.Configuration;

public interface IActivityCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onCreate();

    void onStart();

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * grantResults lines up index by index with permissions, as in Android's permission result
     * callback.
     */
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
