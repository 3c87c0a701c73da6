/*
 * Implements sign-in through WeChat as the provider behind ISocialLogin, with one shared instance
 * from getInstance. init stores the app credentials, creates the IWXAPI client, registers the app,
 * and registers it again whenever WeChat broadcasts a refresh. auth keeps the listener and sends a
 * SendAuth request. WeChat's answer arrives through handleIntent, which passes it to a handler's
 * onResp. onResp keeps only sign-in answers whose state matches. A worker thread then swaps the
 * code for a token, fetches the user profile and reports the merged JSON. init must run first,
 * because auth uses api without a null check.
 */
package com.obterex.sdk.account.social.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.plugin.social.AuthResultListener;
import com.obterex.sdk.plugin.social.ISocialLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatHelper implements ISocialLogin {

    /**
     * Created lazily on the first getInstance call; the synchronized getter keeps callers on
     * different threads from building two instances.
     */
    private static WeChatHelper helper;
    public static synchronized WeChatHelper getInstance() {
        if (helper == null) {
            helper = new WeChatHelper();
        }
        return helper;
    }

    /**
     * Read in init; appId is used for registration and both appId and appSecret go into the
     * code-exchange URL.
     */
    private String appId;
    private String appSecret;
    /**
     * Set by each auth call, so a later auth replaces the earlier listener; onResp and the token
     * worker thread both report to whichever listener is current.
     */
    private AuthResultListener mAuthListener;
    @Override
    public int loginType() {
        return Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code;
    }
    @Override
    public void init(JSONObject initParams) {
        appId = FunJson.optString(initParams, "appId");
        appSecret = FunJson.optString(initParams, "appSecret");
        // api only exists after this line, which is why init has to precede auth and handleIntent.
        api = WXAPIFactory.createWXAPI(FunSdk.getActivity(), appId, true);
        api.registerApp(appId);
        // 将该app注册到微信
        IntentFilter intentFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // Fires on WeChat's refresh broadcast and registers appId again, so the registration
        // survives a refresh on WeChat's side.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                api.registerApp(appId);
            }
        };
        // From API 33 the three-argument form takes an export flag; RECEIVER_EXPORTED lets the
        // broadcast sent by the WeChat app, a different package, reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            FunSdk.getActivity().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            FunSdk.getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void auth(AuthResultListener listener) {
        mAuthListener = listener;
        // Without the client there is nothing to send the request to, so the user sees a toast and
        // the listener fails at once.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(FunSdk.getActivity(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            listener.onResult(false, "请安装微信客户端", null);
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat echoes state back in its answer, and onResp only continues when it still equals
        // "fp_sdk".
        req.state = "fp_sdk";
        api.sendReq(req);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void logout() {

    }


    protected IWXAPI api;

    protected WeChatHelper() {
    }

    /**
     * IWXAPI decodes WeChat's callback intent and calls the handler's onReq or onResp; the call is
     * dropped when init has not run or the intent is null.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (api != null && intent != null)
            api.handleIntent(intent, handler);
    }

    /**
     * Each call returns a new random UUID string, so no two calls return the same identifier.
     */
    public String buildTransaction() {
        return UUID.randomUUID().toString();
    }


    /**
     * Every request type falls into default, so requests coming from WeChat are ignored.
     */
    public void onReq(BaseReq req) {
        switch (req.getType()) {
            default:
                break;
        }
    }


    public void onResp(BaseResp resp) {
        // Only the sign-in's answer is the sign-in's; others (a share) are not for the listener
        if (!(resp instanceof SendAuth.Resp)) {
            FunLog.w("WeChatHelper.onResp: not a sign-in answer, type {0}", resp.getType());
            return;
        }
        // On success the flow continues only if state matches and a code is present; otherwise the
        // details are logged and the listener receives no call.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            String code = authResp.code;
            String state = authResp.state;
            String url = authResp.url;
            String lang = authResp.lang;
            String country = authResp.country;
            if ("fp_sdk".equals(state) && code != null) {
                requestWechatTokenWithCode(resp);
            } else {
                FunLog.w("WeChatHelper is not fp_sdk", "state == " + state +
                        " code == " + code +
                        " url == " + url +
                        " lang == " + lang +
                        " country == " + country);
            }
            return;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            if (mAuthListener != null) {
                mAuthListener.onResult(false, "用户取消微信登录，请重试", null);
            }
            return;
        }
        // Any error other than cancel becomes a generic failure carrying the raw code; for
        // example, errCode -4 gives "微信登录失败:-4".
        String errMsg = "微信登录失败:" + resp.errCode;
        if (mAuthListener != null) {
            mAuthListener.onResult(false, errMsg, null);
        }
    }

    private void requestWechatTokenWithCode(BaseResp resp) {
        String code = ((SendAuth.Resp) resp).code;
        // The code from SendAuth.Resp is exchanged for an access token and openid with the
        // authorization_code grant.
        String tokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret="
                + appSecret + "&code=" + code + "&grant_type=authorization_code";
        // Network calls cannot run on the main thread, so both requests run here, and the listener
        // is called from this worker thread rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(tokenUrl);
                    JSONObject jsonObject = getHttp(url);
                    // getHttp has already reported the failure
                    if (jsonObject == null) {
                        return;
                    }
                    // optString returns an empty string for a missing key, so a missing token or
                    // openid still produces a URL.
                    String token = jsonObject.optString("access_token");
                    String openID = jsonObject.optString("openid");

                    JSONObject dataJson = new JSONObject();
                    // The unionid from the token response is carried into the final result under
                    // "data", next to the profile fields.
                    dataJson.put("unionid", jsonObject.optString("unionid"));

                    String urlString = "https://api.weixin.qq.com/sns/userinfo?openid=" + openID + "&access_token=" + token;
                    url = new URL(urlString);

                    jsonObject = getHttp(url);
                    if (jsonObject == null) {
                        return;
                    }
                    // The result passed to the listener is the profile JSON plus access_token and
                    // data.
                    jsonObject.put("access_token", token);
                    jsonObject.put("data", dataJson);
                    mAuthListener.onResult(true, "", jsonObject);
                } catch (MalformedURLException | JSONException e) {
                    mAuthListener.onResult(false, "请求失败,请检查网络", null);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the whole body line by line, dropping the line breaks, and parses it as JSON. Any
     * exception, such as I/O, a non-2xx stream or a parse error, reports a network failure and
     * returns null. A non-zero errcode reports that code and also returns null. Either way the
     * listener has been told before the caller sees null, so the caller just returns.
     */
    private JSONObject getHttp(URL url) throws JSONException {
        JSONObject object = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            InputStream is = connection.getInputStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String result = "";
            String line;
            while ((line = bf.readLine()) != null) {
                result += line;
            }

            object = new JSONObject(result);
            // WeChat answers a refusal (an expired or used code) with status 200 and {errcode, errmsg}
            if (object.optInt("errcode") != 0) {
                mAuthListener.onResult(false, "微信登录失败:" + object.optInt("errcode"), null);
                object = null;
            }
        } catch (Exception e) {
            mAuthListener.onResult(false, "请求失败,请检查网络", null);
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // The connection is released on success, on an errcode answer and on an exception.
                connection.disconnect();
            }
        }
        return object;
    }
}
