// A stand-in for the VK SDK's com.vk.api.sdk.VK, because no registry here serves the VK SDK.
// It signs in the account that the sign-in settings name (keys vk.userId, vk.token, vk.email,
// vk.firstName, vk.lastName; see stubs.SignInSettings) and answers API calls from them.
//
// Login flow: login(activity, scopes) starts no activity. It remembers that a login is pending
// under LOGIN_REQUEST_CODE and then, on the main thread, delivers a result for that code to the
// activity's own onActivityResult, as Android does when a login screen started for a result
// closes: RESULT_OK when an account is named, RESULT_CANCELED when none is. onActivityResult is
// protected, so it is reached by reflection (what the system's activity thread does too). The host
// hands the result on (in this project: KGSDK.onActivityResult to its IActivityCallbacks), and
// whoever calls onActivityResult(requestCode, resultCode, data, callback) here gets the answer.
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.lang.reflect.Method;
import java.util.Collection;

import stubs.SignInSettings;

public final class VK {

    private static final String TAG = "VK";

    /** The request code of the login result that login delivers and onActivityResult accepts. */
    public static final int LOGIN_REQUEST_CODE = 0x564B; // "VK"

    private static final Object LOCK = new Object();
    private static boolean loginPending;
    private static VKApiManager apiManager;

    private VK() {
    }

    public static void initialize(Context context) {
        synchronized (LOCK) {
            if (apiManager == null) {
                apiManager = new VKApiManager();
            }
        }
    }

    /** Forgets a pending login; this stand-in keeps no session beyond it. */
    public static void logout() {
        synchronized (LOCK) {
            loginPending = false;
        }
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        synchronized (LOCK) {
            loginPending = true;
        }
        int resultCode = SignInSettings.get("vk.userId").isEmpty()
                ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        Log.i(TAG, "login " + scopes + ": result " + resultCode + " follows for request " + LOGIN_REQUEST_CODE);
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(activity, resultCode));
    }

    private static void deliverResult(Activity activity, int resultCode) {
        if (activity.isDestroyed()) {
            Log.w(TAG, "login: activity destroyed, no result delivered");
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, null);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "login: delivering the result failed", e);
        }
    }

    /**
     * Answers a pending login: true only for LOGIN_REQUEST_CODE while a login is pending. The
     * callback gets the named account, or a cancel when the result is not RESULT_OK or no account
     * is named.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        synchronized (LOCK) {
            if (!loginPending) {
                return false;
            }
            loginPending = false;
        }
        String userId = SignInSettings.get("vk.userId");
        if (resultCode != Activity.RESULT_OK || userId.isEmpty()) {
            Log.i(TAG, "onActivityResult: login cancelled");
            callback.onLoginFailed(new VKAuthException(VKAuthException.CANCELED));
            return true;
        }
        int id;
        try {
            id = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            callback.onLoginFailed(new VKAuthException("vk.userId is not a number: " + userId));
            return true;
        }
        callback.onLogin(new VKAccessToken(id, SignInSettings.get("vk.token"), SignInSettings.get("vk.email")));
        return true;
    }

    /** Runs the command now and answers through the callback on the main thread. */
    public static <T> void execute(ApiCommand<T> command, VKApiCallback<? super T> callback) {
        VKApiManager manager;
        synchronized (LOCK) {
            if (apiManager == null) {
                apiManager = new VKApiManager();
            }
            manager = apiManager;
        }
        Handler main = new Handler(Looper.getMainLooper());
        try {
            T result = command.execute(manager);
            main.post(() -> callback.success(result));
        } catch (Exception e) {
            main.post(() -> callback.fail(e));
        }
    }
}
