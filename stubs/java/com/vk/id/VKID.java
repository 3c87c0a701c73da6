// A stand-in for the VK ID SDK's com.vk.id.VKID, because no registry here serves the VK ID SDK.
// authorize opens no browser: it signs in the account that the sign-in settings name (keys
// vkid.userId, vkid.token, vkid.email, vkid.firstName, vkid.lastName; see stubs.SignInSettings)
// and, when they name none, fails with a cancelled VKIDAuthFail. The answer comes later on the
// main thread, as the real flow's would.
package com.vk.id;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.vk.id.auth.VKIDAuthParams;

import stubs.SignInSettings;

public class VKID {

    private static final String TAG = "VKID";

    /** Kotlin-style companion, as the project calls it: VKID.Companion.setLogsEnabled(...). */
    public static final Companion Companion = new Companion();

    private static volatile boolean logsEnabled;

    public VKID(Context context) {
        // the context would reach the browser flow, which this stand-in does not start
    }

    public void authorize(LifecycleOwner lifecycleOwner, AuthCallback callback, VKIDAuthParams params) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Lifecycle lifecycle = lifecycleOwner == null ? null : lifecycleOwner.getLifecycle();
            if (lifecycle != null && lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                log("authorize: owner destroyed, no answer");
                return;
            }
            String userId = SignInSettings.get("vkid.userId");
            if (userId.isEmpty()) {
                log("authorize: no account named, cancelled");
                callback.onFail(new VKIDAuthFail("Canceled by user"));
                return;
            }
            long id;
            try {
                id = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                log("authorize: vkid.userId is not a number: " + userId);
                callback.onFail(new VKIDAuthFail("Failed: user id is not a number"));
                return;
            }
            AccessToken token = new AccessToken(SignInSettings.get("vkid.token"), id,
                    new AccessToken.UserData(SignInSettings.get("vkid.firstName"),
                            SignInSettings.get("vkid.lastName"), SignInSettings.get("vkid.email")));
            log("authorize: signed in user " + id);
            callback.onSuccess(token);
        });
    }

    private static void log(String message) {
        if (logsEnabled) {
            Log.d(TAG, message);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public void setLogsEnabled(boolean enabled) {
            logsEnabled = enabled;
        }
    }

    /** Receives the result of authorize. */
    public interface AuthCallback {
        void onSuccess(AccessToken accessToken);

        void onFail(VKIDAuthFail fail);
    }
}
