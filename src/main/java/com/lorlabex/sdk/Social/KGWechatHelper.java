/*
 * Runs WeChat login and payment through the WeChat open SDK and a two-step HTTP exchange with the
 * WeChat API. wechatHelperInit reads the app ID and secret from the SDK config, registers the app
 * and marks the helper ready. wechatLogin then sends an authorization request, and its response
 * must be passed to onWechatAuthFinish. A valid code is exchanged for an access token and open ID,
 * which fetch the user profile; the result or an error code (45001 connect, 45002 user info, 45003
 * cancel) goes as a JSON string to the stored handler. pay sends a payment request built from JSON
 * once IsPaymentSupported passes, which relies on wxAPI created by init.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGResponse;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class KGWechatHelper implements IActivityCallback {
    private static final String LOG_TAG = KGWechatHelper.class.getSimpleName();
    /**
     * Sent as the request state and compared with the state in the response, where a mismatch is
     * reported as 45001. Because it is public and not final, changing it between request and
     * response makes that check fail.
     */
    public static String Wechat_Request_State = "kg_wechat_sdk";
    private static KGWechatHelper instance = null;
    private String wechatAppID = null;
    private String wechatAppSecret = null;
    /**
     * Created and registered in wechatHelperInit; it stays null until both the app ID and the
     * secret are present.
     */
    public IWXAPI wxAPI = null;
    private String authCode = null;
    /**
     * Set from the token response and reused when building the final success result.
     */
    private String authToken = null;
    private String authOpenId = null;
    /**
     * Set only after the API is registered, so a missing ID or secret leaves it false and each
     * later login retries init.
     */
    private boolean isWechatHelperInit = false;
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    public static KGWechatHelper getInstance() {
        if (instance == null) {
            instance = new KGWechatHelper();
        }
        return instance;
    }

    public void wechatHelperInit(Activity activity) {
        if (this.isWechatHelperInit) {
            return;
        }
        try {
            KGSDK.getInstance().setActivityCallback(this);
            // When the config is null, both values keep their previous state (null on the first
            // call) and init ends with the error log below.
            if (KGSDK.getInstance().getConfig() != null) {
                this.wechatAppID = KGSDK.getInstance().getConfig().getWechatAppId();
                this.wechatAppSecret = KGSDK.getInstance().getConfig().getWechatAppSecret();
            }
            KGLogger.i(LOG_TAG, "[KGWechatHelper] wechatAppID = " + this.wechatAppID + " wechatAppSecret set = " + (this.wechatAppSecret != null));
            // Both values are required because the secret is also needed later for the token
            // request.
            if (this.wechatAppID != null && this.wechatAppSecret != null) {
                this.wxAPI = WXAPIFactory.createWXAPI(KGSDK.getInstance().getContext(), this.wechatAppID);
                this.wxAPI.registerApp(this.wechatAppID);
                this.isWechatHelperInit = true;
                return;
            }
            Log.e(LOG_TAG, "[KGWechatHelper] wechatHelperInit: WechatSDK not been init !");
        } catch (Throwable e) {
            KGLog.e(LOG_TAG, "[KGWechatHelper|wechatHelperInit] wechat init failed", e);
        }
    }

    public void wechatLogin(KGSDK.SocialAuthHandler handler) {
        // Init runs on every login and returns at once after the first success.
        wechatHelperInit(KGTools.getActivity());
        // When init could not complete, the handler is not stored and the caller gets no callback.
        if (!this.isWechatHelperInit) {
            Log.e(LOG_TAG, "[KGWechatHelper] wechatLogin: WechatSDK not been init !");
            return;
        }
        this.socialAuthHandler = handler;
        // Without the app installed, a long toast is shown and 45001 is reported instead of
        // sending the request.
        if (!this.wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            socialAuthCallback(45001, "wechat connect error");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope lets the token obtained later read the user's profile.
        req.scope = "snsapi_userinfo";
        req.state = Wechat_Request_State;
        // The result arrives later through onWechatAuthFinish, not from this call.
        this.wxAPI.sendReq(req);
    }

    public void onWechatAuthFinish(BaseResp baseResp) {
        int errCode = baseResp.errCode;
        // Maps response codes: -2 gives 45003, 0 continues, and -4 or any other code gives 45001.
        // For example, errCode -2 reports {"errorCode":45003,"errorMessage":"wechat user cancel"}.
        if (errCode != -4) {
            if (errCode == -2) {
                socialAuthCallback(45003, "wechat user cancel");
            } else if (errCode == 0) {
                // The cast assumes a successful response is a SendAuth.Resp.
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                String code = resp.code;
                String state = resp.state;
                KGLogger.i("WXEntryActivity", "WXEntryActivity onResp code = " + code + " state = " + state + " url = " + resp.url + " lang = " + resp.lang + " country = " + resp.country);
                // Accepts the code only when the state matches the one sent and a code is present;
                // otherwise it reports 45001.
                if (Wechat_Request_State.equals(state) && code != null) {
                    onReceivedWechatAuthCode(code);
                } else {
                    socialAuthCallback(45001, "wechat connect error");
                }
            } else {
                socialAuthCallback(45001, "wechat connect error");
            }
        } else {
            socialAuthCallback(45001, "wechat connect error");
        }
    }

    public void onReceivedWechatAuthCode(String code) {
        KGLogger.i(LOG_TAG, "setWechatAuthCode code = " + code);
        this.authCode = code;
        // Stores the code and starts the token exchange; a null code stops the flow without a
        // callback.
        if (this.authCode != null) {
            requestWechatTokenWithCode(code);
        }
    }

    public void requestWechatTokenWithCode(String code) {
        // Passes the app ID, the secret, the received code and grant_type authorization_code as
        // query parameters of the token request.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + this.wechatAppID + "&secret=" + this.wechatAppSecret + "&code=" + code + "&grant_type=authorization_code";
        KGLogger.i(LOG_TAG, "requestWechatTokenWithCode appid = " + this.wechatAppID);
        new KGRequest().get().url(url).callback(new Callback() {
            @Override
            public void onResponse(KGResponse response) {
                KGLogger.i(KGWechatHelper.LOG_TAG, "requestWechatTokenWithCode response = " + response);
                // The parsed body goes to getWechatUserInfo, where missing keys are reported as
                // 45002.
                KGWechatHelper.this.getWechatUserInfo(response.toJSONObject());
            }

            @Override
            public void onError(KGResponse response) {
                // A failed token request is reported as 45002.
                KGWechatHelper.this.socialAuthCallback(45002, "wechat get user info error");
            }
        }).start();
    }

    public void getWechatUserInfo(JSONObject tokenObject) {
        try {
            // getString throws when access_token or openid is missing, and the outer catch turns
            // that into 45002, for example for a body without access_token.
            this.authToken = tokenObject.getString("access_token");
            this.authOpenId = tokenObject.getString("openid");
            // The profile request uses the open ID and access token just returned.
            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + this.authOpenId + "&access_token=" + this.authToken;
            KGLogger.i(LOG_TAG, "getWechatUserInfo openid = " + this.authOpenId);
            new KGRequest().get().url(url).callback(new Callback() {
                @Override
                public void onResponse(KGResponse response) {
                    try {
                        String body = response.string();
                        KGLogger.i(KGWechatHelper.LOG_TAG, "getWechatUserInfo response = " + body);
                        // A body that fails to parse, or lacks openid or nickname, throws and is
                        // reported as 45002 by the catch below.
                        JSONObject userInfo = new JSONObject(body);
                        String openId = userInfo.getString("openid");
                        String nickname = userInfo.getString("nickname");
                        // The success result holds errorCode 0, socialId from openid, socialName
                        // from nickname and socialToken from the stored access token.
                        JSONObject result = new JSONObject();
                        result.put("errorCode", 0);
                        if (openId != null) {
                            result.put("socialId", openId);
                        }
                        if (nickname != null) {
                            result.put("socialName", nickname);
                        }
                        if (KGWechatHelper.this.authToken != null) {
                            result.put("socialToken", KGWechatHelper.this.authToken);
                        }
                        // Success goes straight to the handler; error paths go through
                        // socialAuthCallback.
                        KGWechatHelper.this.socialAuthHandler.socialAuthFinish(result.toString());
                    } catch (Exception e) {
                        KGWechatHelper.this.socialAuthCallback(45002, "wechat get user info error");
                    }
                }

                @Override
                public void onError(KGResponse response) {
                    KGWechatHelper.this.socialAuthCallback(45002, "wechat get user info error");
                }
            }).start();
        } catch (Exception e) {
            socialAuthCallback(45002, "wechat get user info error");
        }
    }

    /**
     * Builds the shared error result, for example (45002, "wechat get user info error") gives
     * {"errorCode":45002,"errorMessage":"wechat get user info error"}, and drops it when no
     * handler is stored.
     */
    private void socialAuthCallback(int errorCode, String message) {
        try {
            JSONObject object = new JSONObject();
            object.put("errorCode", errorCode);
            object.put("errorMessage", message);
            KGSDK.SocialAuthHandler handler = this.socialAuthHandler;
            if (handler != null) {
                handler.socialAuthFinish(object.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a payment request built from payInfo, a JSON object string, and attaches extData
     * unchanged. No callback is sent from here, and failures are only logged.
     */
    public void pay(String payInfo, String extData) {
        // Stops before parsing when the app is missing or too old; IsPaymentSupported shows its
        // own toast or log.
        if (!IsPaymentSupported()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(payInfo);
            String timeStamp = "" + (new Date().getTime() / 1000);
            Log.d(LOG_TAG, "TimeStamp:" + timeStamp);
            PayReq payReq = new PayReq();
            // All seven keys are required; a missing one throws, is logged by the catch, and no
            // request is sent.
            payReq.appId = object.getString("appid");
            payReq.partnerId = object.getString("partnerid");
            payReq.prepayId = object.getString("prepayid");
            payReq.nonceStr = object.getString("noncestr");
            payReq.timeStamp = object.getString("timestamp");
            payReq.packageValue = object.getString("package");
            payReq.sign = object.getString("sign");
            payReq.extData = extData;
            this.wxAPI.sendReq(payReq);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Reads wxAPI, so it needs a completed init. It returns false with a toast when the app is
     * missing, false with a debug log when the app's supported API level is below the fixed
     * minimum, and true otherwise.
     */
    public boolean IsPaymentSupported() {
        if (!this.wxAPI.isWXAppInstalled()) {
            Toast.makeText(KGSDK.getInstance().getContext(), "请安装微信客户端", Toast.LENGTH_LONG).show();
            return false;
        } else if (!(this.wxAPI.getWXAppSupportAPI() >= 570425345)) {
            Log.d(LOG_TAG, "api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT returned false");
            return false;
        } else {
            return true;
        }
    }

    public void onWechatPurchaseFinish(BaseResp baseResp) {
        // The cast assumes the response is a PayResp.
        PayResp payResp = (PayResp) baseResp;
        // Collects the error code as a string, the error text, the prepay ID and the transaction
        // into a raw HashMap.
        HashMap hashMap = new HashMap();
        hashMap.put("errCode", "" + payResp.errCode);
        hashMap.put("errStr", payResp.errStr);
        hashMap.put("prepayId", payResp.prepayId);
        // A null transaction is stored as "invalid".
        hashMap.put("transaction", payResp.transaction != null ? payResp.transaction : "invalid");
    }
}
