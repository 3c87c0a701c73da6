/*
 * Wraps FPAccountSDK for the host. initFPAccount stores one KGUserCenterCallback, points FunSdk's
 * BI reporting at it, and initialises the SDK from a JSON config. The auth, bind, switch and
 * verify calls each start an SDK flow and turn its FPUser or failure code into a JSON string,
 * which goes to the matching callback method. Results are dropped while no callback is set, so
 * initFPAccount has to come first for any flow to report back. BI events reach the host through
 * onInitResult, wrapped in a type "bi" envelope.
 */
package com.lorlabex.obterex.usercenter;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.BIInterface;
import com.obterex.sdk.account.FPAccountAreaEnum;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGWindowManager;

import kg.sdk.obterex_user_center.Version;

import org.json.JSONObject;

/**
 * 账号中心封装
 */
public class KGUserCenterHelper {

    /**
     * Declared volatile so the double-checked locking in get never sees a partly built helper.
     */
    private static volatile KGUserCenterHelper INSTANCE;
    public static final String TAG = "sdk-log-KGUserCenterHelper";

    private KGUserCenterHelper() {
        Version.print();
    }

    /**
     * Replaced on every initFPAccount call, so the last handler given receives all later results.
     */
    private KGUserCenterCallback callback;

    public static KGUserCenterHelper get() {
        if (INSTANCE == null) {
            synchronized (KGUserCenterHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new KGUserCenterHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化FPSDK
     */
    public void initFPAccount(String jsonConfig, KGUserCenterCallback handler) {
        // Any failure is logged and not reported through the callback, whether it is an unparsable
        // config or an SDK init error. The callback and BI hook set just before stay in place.
        try {
            this.callback = handler;
            //注册user中心bi日志回调
            handleUserCenterBi();
            JSONObject config = JsonUtil.buildJSONObject(jsonConfig);
            FPInfo info = new FPInfo();
            // The IV string becomes bytes in the platform default charset, and a missing key gives
            // an empty array.
            info.ApiIV = config.optString("apiIV").getBytes();
            info.AppId = config.optString("appId");
            info.ApiKey = config.optString("apiKey");
            info.AppSecret = config.optString("appSecret");
            info.ServerUrl = config.optString("baseUrl");
            info.lang = config.optString("lang");
            info.SmVAppid = config.optString("smVAppId");
            info.SmVOrganization = config.optString("smVOrganization");
            // Without minorVerification in the config, the FPInfo default is kept.
            info.setEuChild(config.optInt("minorVerification", info.getEuChild()));
            // Example: {"gameArea":1} selects CN, while 0, any other number or a missing key
            // selects GLOBAL.
            if (config.optInt("gameArea", 0) == 1) {
                info.gameArea = FPAccountAreaEnum.CN;
            } else {
                info.gameArea = FPAccountAreaEnum.GLOBAL;
            }
            info.pkgChannel = config.optString("pkgChannel");
            FPAccountSDK.getInstance().init(info);
        } catch (Throwable t) {
            KGLog.e(TAG, "initFPAccount|error--", t);
        }

    }

    /**
     * Every BI event from FunSdk is forwarded through onInitResult as
     * {"type":"bi","data":{"eventName":name,"detail":{...}}}. The detail arrives as a JSON string
     * and is parsed into an object here.
     */
    private void handleUserCenterBi() {
        FunSdk.setBiInterface(new BIInterface() {
            @Override
            public void onBiCallback(String eventName, String detail) {
                JSONObject json = new JSONObject();
                JsonUtil.put(json, "type", "bi");
                JSONObject data = new JSONObject();
                JsonUtil.put(data, "eventName", eventName);
                JsonUtil.put(data, "detail", JsonUtil.buildJSONObject(detail));
                JsonUtil.put(json, "data", data);
                initAccountCallback(json.toString());
            }
        });
    }

    /**
     * 授权登录账号（silent)
     */
    public void auth() {
        // A failure reaches onAuthResult too, with the SDK's code.
        FPAccountSDK.getInstance().login(new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser user) {
                authResultCallback(fpUserToJsonOb(user));
            }

            @Override
            public void onFail(int code) {
                KGLog.w_F(TAG, "[auth.onFail] code: {0}", code);
                authResultCallback(failToJsonOb(code));
            }
        });
    }

    /**
     * 打开绑定账号管理面板
     *
     * @param nickName 昵称
     * @param avatar   头像
     */
    public void bind(String nickName, String avatar) {
        FPRole role = new FPRole();
        role.nickName = nickName;
        role.avatar = avatar;
        // A failure reaches onBindResult too, with the SDK's code.
        FPAccountSDK.getInstance().bind(role, new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser fpUser) {
                bindAccountCallback(fpUserToJsonOb(fpUser));
            }

            @Override
            public void onFail(int code) {
                bindAccountCallback(failToJsonOb(code));
            }
        });
    }

    /**
     * 打开账号切换面板
     */
    public void switchAccount() {
        // A failure reaches onSwitchResult too, with the SDK's code.
        FPAccountSDK.getInstance().switchAccount(new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser fpUser) {
                switchAccountCallback(fpUserToJsonOb(fpUser));
            }

            @Override
            public void onFail(int code) {
                switchAccountCallback(failToJsonOb(code));
            }
        });
    }

    /**
     * 打开用户中心面板
     */
    public void openUserCenter(String userId, String zoneId) {
        try {
            // Both ids must parse as long. A bad value is only logged here, and the panel is not
            // opened.
            FPAccountSDK.getInstance().openUserCenter(Long.parseLong(userId), Long.parseLong(zoneId));

        } catch (Throwable t) {
            KGLog.e(TAG, "openUserCenter error", t);
        }
    }

    /**
     * 验证账号状态
     *
     * @param userId 用户id
     */
    public void verifyAccount(String userId) {
        // A non-numeric userId throws NumberFormatException to the caller before the SDK is
        // reached. A failure of the check itself arrives at onVerifyResult with the SDK's code.
        FPAccountSDK.getInstance().verifyAccount(
                Long.parseLong(userId),
                new FPAccountVerifyCallback() {
                    @Override
                    public void onSuccess(FPUser fpUser) {
                        verifyAccountCallback(fpUserToJsonOb(fpUser));
                    }

                    @Override
                    public void onFail(int code) {
                        verifyAccountCallback(failToJsonOb(code));
                    }
                }
        );
    }

    /**
     * 验证账号是否有效
     *
     * @param userId 用户id
     */
    public void verifyCurrentAccount(String userId) {
        // A bad userId also throws to the caller here. A failure reaches the callback with the
        // SDK's code.
        FPAccountSDK.getInstance().verifyCurrentAccount(Long.parseLong(userId), new FPAccountVerifyCallback() {
            @Override
            public void onSuccess(FPUser fpUser) {
                verifyCurrentAccountCallback(fpUserToJsonOb(fpUser));
            }

            @Override
            public void onFail(int errorCode) {
                KGLog.w(TAG, "KGUserCenterHelper.verifyCurrentAccount.fail: " + errorCode);
                verifyCurrentAccountCallback(failToJsonOb(errorCode));
            }
        });
    }

    /**
     * 关闭账号UI弹框
     */
    public void cleanAllAccountUI() {
        // Delegates to KGWindowManager, the same manager FunBaseAgent adds FunSdk views to, and
        // not to the account SDK.
        KGWindowManager.cleanAllNativeWindow();
    }

    /**
     * 获取当前SessionKey
     * @return session key 字符串
     */
    public String findCurrentSessionKey() {
        // Reads the session key straight from the SDK; no callback is involved.
        return FPAccountSDK.getInstance().findCurrentSessionKey();
    }

    /**
     * Success has the shape
     * {"errorCode":0,"errorMessage":"success","socialToken":sessionKey,"socialId":fpUid,"socialName":userDisplayName,"socialEmail":""}.
     * A null user is reported as a failure with code -1, so the host never sees a success without
     * a user.
     */
    private String fpUserToJsonOb(FPUser fpUser) {
        JSONObject jsonObject = new JSONObject();
        if (fpUser == null) {
            return failToJsonOb(-1);
        } else {
            JsonUtil.put(jsonObject, "errorCode", 0);
            JsonUtil.put(jsonObject, "errorMessage", "success");
            JsonUtil.put(jsonObject, "socialToken", fpUser.sessionKey);
            JsonUtil.put(jsonObject, "socialId", fpUser.fpUid);
            JsonUtil.put(jsonObject, "socialName", fpUser.userDisplayName);
            JsonUtil.put(jsonObject, "socialEmail", "");
            return jsonObject.toString();
        }
    }

    /**
     * A failure of the account SDK: {"errorCode":code,"errorMessage":"fail"}.
     */
    private String failToJsonOb(int code) {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "errorCode", code);
        JsonUtil.put(jsonObject, "errorMessage", "fail");
        return jsonObject.toString();
    }

    /**
     * Each forwarder below drops the result when no callback is set, so flows started before
     * initFPAccount report nothing.
     */
    private void initAccountCallback(String data) {
        if (null != callback) {
            callback.onInitResult(data);
        }
    }

    private void bindAccountCallback(String data) {
        if (null != callback) {
            callback.onBindResult(data);
        }
    }

    private void switchAccountCallback(String data) {
        if (null != callback) {
            callback.onSwitchResult(data);
        }
    }

    private void verifyAccountCallback(String data) {
        if (null != callback) {
            callback.onVerifyResult(data);
        }
    }

    private void verifyCurrentAccountCallback(String data) {
        if (null != callback) {
            callback.onVerifyCurrentAccountResult(data);
        }
    }

    private void authResultCallback(String data) {
        if (null != callback) {
            callback.onAuthResult(data);
        }
    }
}
