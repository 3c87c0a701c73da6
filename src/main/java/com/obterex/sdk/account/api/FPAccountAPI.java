package com.obterex.sdk.account.api;

import android.util.Base64;

import com.milavia.sdk.base.exceptions.FunHttpException;
import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.http.interfaces.FunCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.SMCaptchaManager;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The account server. Every request is a POST of JSON to FPInfo.ServerUrl + "/" + ApiVersion +
 * path: {app_id, timestamp, data, sign}, where data is the request's fields (with lang and
 * pkg_channel) as JSON, AES/CBC/PKCS5Padding-encrypted with ApiKey and ApiIV and base64-encoded,
 * and sign is the hex HMAC-SHA256 of app_id + "\n" + timestamp + "\n" + data keyed with
 * AppSecret. The answer is plain JSON {code, msg, data}; a network failure or an unreadable
 * answer is -1000. Results come on the UI thread.
 */
public final class FPAccountAPI {

    public interface ApiCallback<T> {
        void onResult(FPResult<T> result);
    }

    private interface Parser<T> {
        T parse(JSONObject data);
    }

    public static final int CODE_NETWORK = -1000;

    /**
     * The account config: {} → FPConfig's fields.
     */
    private static final String PATH_CONFIG = "/account/config";
    /**
     * Is the session still good: {fp_uid, session_key} → the user.
     */
    private static final String PATH_SESSION = "/account/session";
    /**
     * Bind the game role to the account: {fp_uid, session_key, nick_name, avatar} → the user.
     */
    private static final String PATH_BIND_ROLE = "/account/bind_role";
    /**
     * End the session: {fp_uid, session_key} → {}.
     */
    private static final String PATH_LOGOUT = "/account/logout";
    /**
     * Send a verification code to a phone (type 101, target csc + phone) or an e-mail (102):
     * {type, target} → {}.
     */
    private static final String PATH_SEND_CODE = "/account/send_code";
    /**
     * Log in with a phone and the code sent to it: {target, code} → the user (made on its first
     * login).
     */
    private static final String PATH_PHONE_LOGIN = "/account/phone_login";
    /**
     * Log in with account and password: {account, password} → the user.
     */
    private static final String PATH_PWD_LOGIN = "/account/pwd_login";
    /**
     * Bind a phone (101) or an e-mail (102) to the account: {fp_uid, session_key, type, target,
     * code} → the user.
     */
    private static final String PATH_BIND = "/account/bind";
    /**
     * A new security check: {} → {captcha_id, question}.
     */
    private static final String PATH_CAPTCHA = "/account/captcha";
    /**
     * Answer the check: {captcha_id, answer} → {rid}; the next request carries it as captcha_rid.
     */
    private static final String PATH_CAPTCHA_VERIFY = "/account/captcha_verify";
    /**
     * A third-party sign-in: {type, data} → the user.
     */
    private static final String PATH_SOCIAL_LOGIN = "/account/social_login";
    /**
     * Bind a third-party sign-in to the account: {fp_uid, session_key, type, data} → the user.
     */
    private static final String PATH_SOCIAL_BIND = "/account/social_bind";
    /**
     * A carrier's one-click sign-in: {token, carrier} → the user.
     */
    private static final String PATH_PHONE_TOKEN_LOGIN = "/account/phone_token_login";

    private FPAccountAPI() {
    }

    public static void getConfig(ApiCallback<FPConfig> callback) {
        post(PATH_CONFIG, new JSONObject(), FPConfig::fromJson, callback);
    }

    public static void checkSession(FPUser user, ApiCallback<FPUser> callback) {
        post(PATH_SESSION, session(user), FPUser::fromJson, callback);
    }

    public static void bindRole(FPUser user, FPRole role, ApiCallback<FPUser> callback) {
        JSONObject params = session(user);
        FunJson.put(params, "nick_name", role.nickName);
        FunJson.put(params, "avatar", role.avatar);
        post(PATH_BIND_ROLE, params, FPUser::fromJson, callback);
    }

    public static void logout(FPUser user, ApiCallback<Boolean> callback) {
        post(PATH_LOGOUT, session(user), data -> Boolean.TRUE, callback);
    }

    public static void sendCode(int type, String target, ApiCallback<Boolean> callback) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "type", type);
        FunJson.put(params, "target", target);
        post(PATH_SEND_CODE, params, data -> Boolean.TRUE, callback);
    }

    public static void phoneLogin(String target, String code, ApiCallback<FPUser> callback) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "target", target);
        FunJson.put(params, "code", code);
        post(PATH_PHONE_LOGIN, params, FPUser::fromJson, callback);
    }

    public static void pwdLogin(String account, String password, ApiCallback<FPUser> callback) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "account", account);
        FunJson.put(params, "password", password);
        post(PATH_PWD_LOGIN, params, FPUser::fromJson, callback);
    }

    public static void bind(FPUser user, int type, String target, String code, ApiCallback<FPUser> callback) {
        JSONObject params = session(user);
        FunJson.put(params, "type", type);
        FunJson.put(params, "target", target);
        FunJson.put(params, "code", code);
        post(PATH_BIND, params, FPUser::fromJson, callback);
    }

    public static void captcha(ApiCallback<JSONObject> callback) {
        post(PATH_CAPTCHA, new JSONObject(), data -> data, callback);
    }

    public static void verifyCaptcha(String captchaId, String answer, ApiCallback<String> callback) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "captcha_id", captchaId);
        FunJson.put(params, "answer", answer);
        post(PATH_CAPTCHA_VERIFY, params, data -> FunJson.optString(data, "rid"), callback);
    }

    public static void socialLogin(int type, JSONObject data, ApiCallback<FPUser> callback) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "type", type);
        FunJson.put(params, "data", data);
        post(PATH_SOCIAL_LOGIN, params, FPUser::fromJson, callback);
    }

    public static void socialBind(FPUser user, int type, JSONObject data, ApiCallback<FPUser> callback) {
        JSONObject params = session(user);
        FunJson.put(params, "type", type);
        FunJson.put(params, "data", data);
        post(PATH_SOCIAL_BIND, params, FPUser::fromJson, callback);
    }

    public static void authloginWithPhoneToken(ApiCallback<FPUser> callback, String token, int carrier) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "token", token);
        FunJson.put(params, "carrier", carrier);
        post(PATH_PHONE_TOKEN_LOGIN, params, FPUser::fromJson, callback);
    }

    private static JSONObject session(FPUser user) {
        JSONObject params = new JSONObject();
        FunJson.put(params, "fp_uid", user.fpUid);
        FunJson.put(params, "session_key", user.sessionKey);
        return params;
    }

    private static <T> void post(String path, JSONObject params, Parser<T> parser, ApiCallback<T> callback) {
        FPInfo info = FPAccountSDK.getInstance().getFpInfo();
        FunJson.put(params, "lang", info.lang);
        FunJson.put(params, "pkg_channel", info.pkgChannel);
        // a passed security check rides along with the request that asked for it
        String rid = SMCaptchaManager.getInstance().takeRid();
        if (rid != null) {
            FunJson.put(params, "captcha_rid", rid);
        }
        String url = info.ServerUrl + "/" + info.ApiVersion + path;
        JSONObject body = new JSONObject();
        try {
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String data = encrypt(info, params.toString());
            FunJson.put(body, "app_id", info.AppId);
            FunJson.put(body, "timestamp", timestamp);
            FunJson.put(body, "data", data);
            FunJson.put(body, "sign", sign(info.AppSecret, info.AppId + "\n" + timestamp + "\n" + data));
        } catch (Exception e) {
            FunLog.w("[FPAccountAPI|post] {0} not sent: {1}", path, e);
            answer(callback, new FPResult<>(CODE_NETWORK, "request not built [" + e.getMessage() + "]"));
            return;
        }
        FunLog.d("[FPAccountAPI|post] {0}", url);
        FunRequest request = new FunRequest.Builder(url).json(body.toString()).timeout(10000).build();
        FunHttpHelper.send(request, new FunCallback() {
            @Override
            public void onResponse(FunResponse response) {
                if (!response.isSuccessful()) {
                    FunLog.w("[FPAccountAPI|{0}] response error: {1}:{2}", path, response.httpCode(), response.msg());
                    answer(callback, new FPResult<>(CODE_NETWORK, "http request failure [" + response.httpCode() + "]"));
                    return;
                }
                String text = response.bodyString();
                FunLog.i("[FPAccountAPI|{0}] body: {1}", path, text);
                JSONObject json = FunJson.toJObject(text);
                if (!json.has("code")) {
                    answer(callback, new FPResult<>(CODE_NETWORK, "unreadable answer"));
                    return;
                }
                int code = FunJson.optInt(json, "code");
                String msg = FunJson.optString(json, "msg");
                if (code != 0) {
                    answer(callback, new FPResult<>(code, msg));
                    return;
                }
                T data = parser.parse(FunJson.optJObject(json, "data"));
                answer(callback, data == null ? new FPResult<>(CODE_NETWORK, "unreadable data") : new FPResult<>(0, msg, data));
            }

            @Override
            public void onFailure(FunHttpException exception) {
                FunLog.w("[FPAccountAPI|{0}] failure, {1}", path, exception.httpInfo());
                answer(callback, new FPResult<>(CODE_NETWORK, "http request failure [" + exception.getMessage() + "]"));
            }
        });
    }

    private static <T> void answer(ApiCallback<T> callback, FPResult<T> result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private static String encrypt(FPInfo info, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(info.ApiKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(info.ApiIV));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
