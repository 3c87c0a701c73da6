/*
 * Drives VK sign-in through the VK Android SDK and turns the outcome into a JSON string for a
 * KGSDK.SocialAuthHandler. vkHelperInit must run first: it registers the singleton as KGSDK's
 * activity callback and initializes VK, and both vkLogin and onActivityResult return early while
 * that has not succeeded. vkLogin stores the handler in a field and opens the VK login screen, and
 * the result comes back through onActivityResult, which passes it to VK's auth callback. A valid
 * token triggers a users.get request whose matching entry supplies the display name. Each outcome
 * is sent to the stored handler, if one is set, with errorCode 0 on success or a non-zero code
 * otherwise.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKAuthException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGVKHelper implements IActivityCallback {
    private static final String LOG_TAG = "KGVKHelper";

    /**
     * Created lazily in getInstance, and the private constructor keeps callers on this single
     * object, whose fields the VK callbacks read.
     */
    private static KGVKHelper instance;
    /**
     * Set only after VK.initialize returns without throwing, so a failed init leaves it false and
     * a later vkHelperInit call tries again.
     */
    private boolean isVKHelperInit = false;
    /**
     * Handler from the latest vkLogin; the asynchronous callbacks read this field when they
     * finish, so a second vkLogin before the first completes sends the earlier result to the newer
     * handler.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    private KGVKHelper() {
    }

    public static KGVKHelper getInstance() {
        if (instance == null) {
            instance = new KGVKHelper();
        }
        return instance;
    }

    public void vkHelperInit(Activity activity) {
        if (isVKHelperInit) {
            return;
        }
        try {
            // Registering here is how KGSDK forwards activity results to onActivityResult, where
            // VK's login result is handed to VK.onActivityResult.
            KGSDK.getInstance().setActivityCallback(this);
            VK.initialize(activity);
            isVKHelperInit = true;
            KGLog.d("[sdk-log]", "[KGVKHelper|vkHelperInit]==> vk init");
        } catch (Throwable e) {
            // Catching Throwable means missing VK classes or linkage errors also leave the flag
            // false instead of reaching the caller.
            KGLog.e(LOG_TAG, "[KGVKHelper|vkHelperInit] vk init failed", e);
        }
    }

    public void vkLogin(KGSDK.SocialAuthHandler handler) {
        KGLog.i(LOG_TAG, "[KGVKHelper]: vkLogin");

        if (!isVKHelperInit) {
            Log.e(LOG_TAG, "[KGVKHelper]: VKSDK not been init !");
            return;
        }

        // Clears any stored VK session, so the login starts without a previously saved token.
        VK.logout();
        this.socialAuthHandler = handler;
        // EMAIL is the scope that lets the token carry the email that is later returned as
        // socialEmail.
        List<VKScope> scopes = Arrays.asList(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.PHONE, VKScope.OFFLINE);
        VK.login(KGSDK.getInstance().getContext(), scopes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isVKHelperInit) {
            KGLog.w(LOG_TAG, "[KGVKHelper|onActivityResult]==> vk not been init");
            return;
        }

        KGLog.d("[sdk-log]", "[KGVKHelper|onActivityResult]");
        VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken vkAccessToken) {
                // An invalid token skips the users.get request and goes to the else branch, which
                // reports errorCode 43002.
                if (vkAccessToken.isValid()) {
                    String email = vkAccessToken.getEmail();
                    String token = vkAccessToken.getAccessToken();
                    // Kept as effectively final locals so the parser and the asynchronous callback
                    // below can still use them after this method returns.
                    int uid = vkAccessToken.getUserId();

                    // picks the entry of the logged-in user from the users.get response
                    VKApiResponseParser<JSONObject> parser = response -> {
                        JSONObject respJson = JsonUtil.buildJSONObject(response);
                        JSONArray jsonArray = respJson.optJSONArray("response");

                        // Example: for a response array [{id:5},{id:7}] and uid 7, the loop skips
                        // the first entry and returns the second; a missing or empty array, or no
                        // matching id, yields an empty JSONObject, so success then finds no names.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int len = jsonArray.length();

                            for (int i = 0; i < len; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);

                                if (jsonObject == null) {
                                    continue;
                                }

                                int id = jsonObject.optInt("id");

                                if (id == uid) {
                                    return jsonObject;
                                }
                            }
                        }

                        return new JSONObject();
                    };

                    VK.execute(new ApiCommand<JSONObject>() {
                        @Override
                        protected JSONObject onExecute(VKApiManager vkApiManager) throws InterruptedException, IOException, VKApiException {
                            // users.get is sent without user ids, so it describes the user the
                            // token belongs to; the version comes from the manager's config.
                            VKMethodCall call = new VKMethodCall.Builder()
                                    .method("users.get")
                                    .version(vkApiManager.getConfig().getVersion())
                                    .build();
                            return vkApiManager.execute(call, parser);
                        }
                    }, new VKApiCallback<JSONObject>() {
                        @Override
                        public void success(JSONObject userJson) {
                            KGLog.i("[sdk-log]", "[KGVKHelper|onActivityResult|success]==> json: " + StrUtil.toString(userJson));

                            // optString gives an empty string for a missing key, so the empty
                            // object from the parser leads to no socialName.
                            String firstName = userJson.optString("first_name");
                            String lastName = userJson.optString("last_name");

                            JSONObject retObject = new JSONObject();
                            JsonUtil.put(retObject, "errorCode", 0);
                            JsonUtil.put(retObject, "socialId", uid);
                            JsonUtil.put(retObject, "socialEmail", email);
                            JsonUtil.put(retObject, "socialToken", token);

                            // socialName is added when at least one part is non-empty, and trim
                            // drops the joining space, e.g. first name "Ann" with an empty last
                            // name gives "Ann".
                            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                                JsonUtil.put(retObject, "socialName", (firstName + " " + lastName).trim());
                            }

                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(retObject));
                            }
                        }

                        @Override
                        public void fail(Exception e) {
                            KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|fail]==> " + e.toString(), e);
                            JSONObject retObject = new JSONObject();
                            // Reached when VK auth succeeded but the users.get request failed; it
                            // uses the same 43002 code as the invalid-token branch, with the
                            // exception text as the message.
                            JsonUtil.put(retObject, "errorCode", 43002);
                            JsonUtil.put(retObject, "errorMessage", e.toString());

                            if (socialAuthHandler != null) {
                                socialAuthHandler.socialAuthFinish(StrUtil.toString(retObject));
                            }
                        }
                    });
                } else {
                    KGLog.w("[sdk-log]", "[KGVKHelper|onActivityResult|onLogin]==> vkAccessToken is invalid: " + vkAccessToken.toString());
                    JSONObject retObject = new JSONObject();
                    JsonUtil.put(retObject, "errorCode", 43002);
                    JsonUtil.put(retObject, "errorMessage", "VK auth error: login failed");

                    if (socialAuthHandler != null) {
                        socialAuthHandler.socialAuthFinish(StrUtil.toString(retObject));
                    }
                }
            }

            // Login cancelled or refused by VK; reported with 43001, which sets it apart from the
            // two 43002 cases above.
            public void onLoginFailed(VKAuthException authException) {
                KGLog.w("[sdk-log]", "[KGVKHelper|onLoginFailed]==> errorCode = " + authException.getAuthError());
                JSONObject retObject = new JSONObject();
                JsonUtil.put(retObject, "errorCode", 43001);
                JsonUtil.put(retObject, "errorMessage", "VK auth error: vkAccessToken invalid");

                if (socialAuthHandler != null) {
                    socialAuthHandler.socialAuthFinish(StrUtil.toString(retObject));
                }
            }
        });
    }

    /**
     * Only onActivityResult does work in this class; this and the other IActivityCallback hooks
     * below are empty.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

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
