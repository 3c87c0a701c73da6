/*
 * Offers VK sign-in through the VK ID SDK and reports the result as a JSON string in the same
 * shape KGVKHelper uses: errorCode 0 with socialId, socialEmail, socialToken and an optional
 * socialName, or 43001 with a message. The singleton's constructor checks for the VK ID classes
 * and, when they load, creates the VKID client, registers with KGSDK for activity callbacks and
 * builds a LifecycleRegistry. Activity lifecycle hooks are fed into that registry so this object
 * can serve as the LifecycleOwner passed to authorize. vkLogin returns false when the client was
 * not created, and vkHelperInit only logs.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.VKIDAuthParams;

import org.json.JSONObject;

public class KGVKNewHelper implements IActivityCallback, LifecycleOwner {
    private static final String LOG_TAG = "KGVKNewHelper";

    private static KGVKNewHelper instance;
    /**
     * Null when the VK ID SDK is absent or its creation threw; vkLogin checks it to decide whether
     * login can start.
     */
    private VKID vkid;
    /**
     * Advanced by the forwarded onCreate through onDestroy calls and returned by getLifecycle as
     * this owner's lifecycle.
     */
    private LifecycleRegistry lifecycleRegistry;

    public static KGVKNewHelper getInstance() {
        if (instance == null) {
            instance = new KGVKNewHelper();
        }
        return instance;
    }

    private KGVKNewHelper() {
        try {
            // Class.forName throws when the VK ID dependency is not on the classpath, which skips
            // the rest of the setup and leaves vkid null.
            Class.forName("com.vk.id.VKID");
            // If this throws, the catch leaves vkid null, and since the constructor runs only
            // once, every later vkLogin returns false.
            vkid = new VKID(KGTools.getActivity());
            KGSDK.getInstance().setActivityCallback(this);
            lifecycleRegistry = new LifecycleRegistry(this);
        } catch (Throwable e) {
            // VK ID SDK not available; vkLogin reports it as unsupported
        }
    }

    public void vkHelperInit(Activity activity) {
        KGLog.d("[sdk-log]", "[KGVKNewHelper|vkNewHelperInit]==> vk init");
    }

    /**
     * Returns true once authorization has been started; the outcome arrives later through the
     * callback, which uses the handler passed here rather than a stored field.
     */
    public boolean vkLogin(KGSDK.SocialAuthHandler handler) {
        KGLogger.i(LOG_TAG, "[KGVKNewHelper]: vkNewLogin");
        if (vkid == null) {
            KGLogger.i(LOG_TAG, "[KGVKNewHelper]: \u4e0d\u652f\u6301");
            return false;
        }
        VKIDAuthParams.Builder builder = new VKIDAuthParams.Builder();
        // SDK logging follows the helper's debug-log setting, applied again on each login.
        VKID.Companion.setLogsEnabled(KGLog.isLogD());
        vkid.authorize(this, new VKID.AuthCallback() {
            @Override
            public void onSuccess(AccessToken token) {
                KGLog.i("[sdk-log]", "[KGVKNewHelper|onActivityResult|success]==> json: " + token);
                String firstName = token.getUserData().getFirstName();
                String lastName = token.getUserData().getLastName();
                JSONObject retObject = new JSONObject();
                JsonUtil.put(retObject, "errorCode", 0);
                JsonUtil.put(retObject, "socialId", token.getUserID());
                JsonUtil.put(retObject, "socialEmail", token.getUserData().getEmail());
                JsonUtil.put(retObject, "socialToken", token.getToken());
                // socialName appears when either name part is non-empty; trim removes the joining
                // space when one part is empty.
                if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                    JsonUtil.put(retObject, "socialName", (firstName + " " + lastName).trim());
                }
                if (handler != null) {
                    handler.socialAuthFinish(StrUtil.toString(retObject));
                }
            }

            public void onFail(VKIDAuthFail authException) {
                KGLog.w("[sdk-log]", "[KGVKNewHelper|onLoginFailed]==> errorCode = " + authException);
                JSONObject retObject = new JSONObject();
                JsonUtil.put(retObject, "errorCode", 43001);
                // Failures use 43001 with the VK ID failure description appended to the message.
                JsonUtil.put(retObject, "errorMessage", "VK auth error: vkAccessToken " + authException.getDescription());

                if (handler != null) {
                    handler.socialAuthFinish(StrUtil.toString(retObject));
                }
            }
        }, builder.build());
        return true;
    }

    /**
     * Activity results are not used here; the outcome comes back through the callback given to
     * authorize.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    /**
     * No lifecycle event is sent on restart; the onStart that follows moves the registry back to
     * STARTED.
     */
    @Override
    public void onRestart() {
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNewIntent(Intent newIntent) {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
