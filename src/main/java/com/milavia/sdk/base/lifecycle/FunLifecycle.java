package com.milavia.sdk.base.lifecycle;

import android.content.Intent;

/**
 * The host activity's lifecycle as FunSdk hands it on to what registers with
 * FunSdk.registerLifecycleCallback.
 */
public final class FunLifecycle {

    private FunLifecycle() {
    }

    public static class LifecycleCallback {
        public void onStarted() {
        }

        public void onResumed() {
        }

        public void onPaused() {
        }

        public void onStopped() {
        }

        public void onDestroyed() {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
