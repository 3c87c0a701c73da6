/*
 * Exposes phone-number, phone-token and password login, plus SMS code sending, as callback-based
 * calls, along with read-only access to the loaded server config. Each request method sends its
 * call through FPAccountAPI or APIManager and routes the reply by code. Code 0 reaches onSucess
 * and any other code reaches onFail. Code 110011 instead shows the SMCaptchaManager check in the
 * given rootView and repeats the same call with the same arguments once the check completes. The
 * config getters read ConfigManager's current config each time and fall back when it is not loaded
 * yet.
 */
package com.obterex.sdk.account;

import android.view.ViewGroup;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.login.manager.APIManager;
import com.obterex.sdk.account.presenter.FPLoadingView;
import com.obterex.sdk.account.view.Constant;

import java.util.List;

/*
 *  外部用API SDK
 * 手机号、账号密码登录
 */
public class FPAPISDK {
    /**
     * Created lazily on the first getInstance call and reused for every later call.
     */
    private static FPAPISDK instance;

    public static FPAPISDK getInstance() {
        if (instance == null) {
            instance = new FPAPISDK();
        }
        return instance;
    }


    public interface FPAPISDKCallback {
        void onSucess(FPUser fpUser);

        void onFail(FPResult response);
    }

    /**
     * 快速登录
     */
    public void authloginWithPhoneToken(String phoneToken, int fpCSC, FPAPISDKCallback fpAPISDKCallback) {
        // The user object arrives in response.data and is cast to FPUser only on code 0, then
        // handed straight to the caller.
        FPAccountAPI.authloginWithPhoneToken(response -> {
            if (response.code == 0) {
                fpAPISDKCallback.onSucess((FPUser) response.data);
            } else {
                fpAPISDKCallback.onFail(response);
            }
        }, phoneToken, fpCSC);
    }


    /**
     * 发送短信验证码，需要行为验证时弹出验证后重试
     */
    public void sendCodeWithPhoneNum(String phoneNum, String fpCSC, ViewGroup rootView, FPAPISDKCallback fpAPISDKCallback) {
        // The numeric arguments 101 and 1 go to APIManager unchanged, and the reply is routed
        // through the lambda below.
        APIManager.getInstance().sendCode(101,
                phoneNum, fpCSC, 1, response -> {
                    if (response.code == 0) {
                        // A successful send carries no user, so the callback receives null.
                        fpAPISDKCallback.onSucess(null);
                    } else if (response.code == 110011) {
                        // The loading view is dismissed before the captcha appears, which keeps it
                        // from covering the check.
                        FPLoadingView.dismissView();
                        // The retry is a full recursive call, so if the server answers 110011
                        // again the captcha is shown again; there is no retry limit.
                        SMCaptchaManager.getInstance().showSmCaptcha(FunSdk.getAppContext(), rootView, FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT),
                                () -> sendCodeWithPhoneNum(phoneNum, fpCSC, rootView, fpAPISDKCallback));
                    } else {
                        fpAPISDKCallback.onFail(response);
                    }
                });
    }

    /**
     * 手机号登录
     */
    public void loginWithPhoneNum(String phoneNum, String fpCSC, String code, ViewGroup rootView, FPAPISDKCallback fpAPISDKCallback) {
        FPAccountAPI.login(101, phoneNum, fpCSC, code, response -> {
            if (response.code == 0) {
                // The login is recorded in AccountManager before the caller is notified, so code
                // inside onSucess already sees the logged-in state.
                AccountManager.getInstance().loginSuccess(null, (FPUser) response.data);
                fpAPISDKCallback.onSucess((FPUser) response.data);
            } else if (response.code == 110011) {
                // Completing the captcha reruns this same login with the original code; a code
                // that has expired by then ends in onFail.
                SMCaptchaManager.getInstance().showSmCaptcha(FunSdk.getAppContext(), rootView, FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT), () -> {
                    loginWithPhoneNum(phoneNum, fpCSC, code, rootView, fpAPISDKCallback);
                });
            } else {
                fpAPISDKCallback.onFail(response);
            }
        });
    }

    /**
     * 账号密码登录
     */
    public void loginWithPWD(String account, String pwd, ViewGroup rootView, FPAPISDKCallback fpAPISDKCallback) {
        FPAccountAPI.loginPwd(account, pwd, response -> {
            if (response.code == 0) {
                // This follows the same success order as phone login: record the user first, then
                // notify the caller.
                AccountManager.getInstance().loginSuccess(null, (FPUser) response.data);
                fpAPISDKCallback.onSucess((FPUser) response.data);
            } else if (response.code == 110011) {
                SMCaptchaManager.getInstance().showSmCaptcha(FunSdk.getAppContext(), rootView, FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT), () -> {
                    loginWithPWD(account, pwd, rootView, fpAPISDKCallback);
                });
            } else {
                fpAPISDKCallback.onFail(response);
            }
        });
    }

    /**
     * Returns null before the config is loaded, whereas the string getters below return an empty
     * string.
     */
    public List getCscPhoneList() {
        if (ConfigManager.getInstance().getConfig() == null) {
            return null;
        }
        return ConfigManager.getInstance().getConfig().cscList;
    }

    /**
     * The default country calling code comes from config and is "" until the config exists.
     */
    public String getCscPhoneDefault() {
        if (ConfigManager.getInstance().getConfig() == null) {
            return "";
        }
        return ConfigManager.getInstance().getConfig().defaultMobileCsc;
    }

    /**
     * The config is looked up twice per call, so a config that loads between the two lookups is
     * read as loaded.
     */
    public String getUserAgreement() {
        if (ConfigManager.getInstance().getConfig() == null) {
            return "";
        }
        return ConfigManager.getInstance().getConfig().userAgreement;
    }

    /**
     * Returns the privacy agreement value from config, or "" when no config has been loaded.
     */
    public String getPrivacyAgreement() {
        if (ConfigManager.getInstance().getConfig() == null) {
            return "";
        }
        return ConfigManager.getInstance().getConfig().privacyAgreement;
    }
}
