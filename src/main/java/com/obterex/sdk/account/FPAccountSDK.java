/*
 * Single entry point of the account SDK, and every call depends on init having run first. init
 * merges the caller's FPInfo into one stored instance, normalises its language tag and sets the
 * privacy flags. It then creates AccountInternal once and initialises it with that stored info.
 * Every other public method checks that AccountInternal exists before delegating to it. Without
 * it, callback methods report -10000 through onFail, isPopLoginWindow returns false,
 * findCurrentSessionKey returns "", and the remaining methods only log a warning.
 */
package com.obterex.sdk.account;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.AccountInternal;

import java.util.Locale;

import kg.sdk.obterex_account.Version;

/**
 * ObteRex 账号SDK
 */
public class FPAccountSDK {
    public static final String TAG = "ObteRexAccountSDK";
    /**
     * SDK version string, kept separately from the Version.print call.
     */
    public static final String VERSION = "1.0.2";

    private static FPAccountSDK instance;
    private FPInfo fpInfo;
    private AccountInternal accountInternal;

    /**
     * The constructor is public, so an instance made directly is not the one getInstance returns
     * and has no init state.
     */
    public FPAccountSDK() {
        Version.print();
    }

    public static FPAccountSDK getInstance() {
        if (instance == null) {
            instance = new FPAccountSDK();
        }
        return instance;
    }

    /**
     * 初始化Account SDK
     *
     * @param fpInfo Account SDK参数
     */
    public void init(FPInfo fpInfo) {

        Version.print();
        // The first init starts from an empty FPInfo; later inits merge on top of it, so fields
        // set earlier stay unless the new info supplies non-empty values.
        if (this.fpInfo == null) {
            this.fpInfo = new FPInfo();
        }

        // 如果未指定区域语言，则默认为系统语言
        if (TextUtils.isEmpty(fpInfo.lang)) {
            // This writes into the caller's own object, which therefore always carries a language
            // into the merge below.
            fpInfo.lang = Locale.getDefault().getLanguage();
            FunLog.d("FPAccountSDK.init.fpInfo.lang: {0}", fpInfo.lang);
        }
        // Merge happens before the normalisation and privacy steps below, which act on the
        // stored, merged info; that object is the one passed to accountInternal.init.
        this.fpInfo.merge(fpInfo);
        // From here on the parameter refers to the stored, merged instance, not the caller's
        // object.
        fpInfo = this.fpInfo;
        // 统一语言格式为小写加下划线
        fpInfo.lang = fpInfo.lang.toLowerCase().replace("-", "_");
        if ("zh".equals(fpInfo.lang) || "zh_ch".equals(fpInfo.lang) || "zh_hans".equals(fpInfo.lang)) {
            fpInfo.lang = "zh_cn";
        } else if ("zh_hant".equals(fpInfo.lang)) {
            fpInfo.lang = "zh_tw";
        }
        FunLog.d("FPAccountSDK.init -> {0}", fpInfo);

        // 如果是中国区，默认同意隐私协议
        if (fpInfo.gameArea == FPAccountAreaEnum.CN) {
            // This only ever turns the flag on; a non-CN area keeps whatever value is already
            // stored.
            fpInfo.isDefaultPrivacyAgree = true;
        }

        // 重置是否需要勾选隐私协议
        fpInfo.resetPrivacyAgreeCheckState();


        // Reused across repeated init calls, each of which calls init on it again with the same
        // stored FPInfo.
        if (accountInternal == null) {
            accountInternal = new AccountInternal();
        }
        accountInternal.init(fpInfo);
    }

    /**
     * 获取Account SDK参数信息
     *
     * @return Account SDK参数信息
     */
    public FPInfo getFpInfo() {
        // Returns the stored instance itself, or null before init, so changes a caller makes to it
        // alter SDK state.
        return fpInfo;
    }

    /**
     * 登录
     *
     * @param callback 登录结果回调
     */
    public void login(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.login");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.login: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // Delegates the plain login flow to AccountInternal once init has created it.
        accountInternal.login(callback);
    }

    /**
     * 登录
     *
     * @param callback 登录结果回调
     */
    public void loginEx(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.loginEx");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.loginEx: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // Same guard as login; only the AccountInternal method differs.
        accountInternal.loginEx(callback);
    }

    /**
     * 登录
     *
     * @param callback 登录结果回调
     */
    public void loginExBySession(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.loginExBySession");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.loginExBySession: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // Same guard and -10000 failure as login before delegating the session-based variant.
        accountInternal.loginExBySession(callback);
    }

    /**
     * 关闭FunPlus页面
     */
    public void closeFPPage() {
        FunLog.d("FPAccountSDK.closeFPPage");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.closeFPPage: accountInternal is null");
            return;
        }
        // No callback exists here, so the method only logs when init has not run.
        accountInternal.closeFPPage();
    }

    /**
     * 查询是否弹出登录界面
     */
    public boolean isPopLoginWindow() {
        FunLog.d("FPAccountSDK.isPopLoginWindow");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.isPopLoginWindow: accountInternal is null");
            return false;
        }
        // Returns false before init, the same answer as when no login window is needed.
        return accountInternal.isPopLoginWindow();
    }

    /**
     * 将游戏内角色信息绑定到Fun+账号
     *
     * @param role     游戏角色信息
     * @param callback 登录结果回调
     */
    public void bind(FPRole role, FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.bind -> {0}", role);
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.bind: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // The role is logged as given before the init check.
        accountInternal.bindRole(role, callback);
    }

    /**
     * 登出当前用户以及Fun+账号后，使游戏重新登录
     *
     * @param callback 登录结果回调
     */
    public void switchAccount(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.switchAccount");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.switchAccount: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // The false flag separates this from switchAccountWithSession, which passes true.
        accountInternal.switchAccount(false, callback);
    }

    /**
     * 登出当前用户以及Fun+账号后，使游戏重新登录
     *
     * @param callback 登录结果回调
     */
    public void switchAccountWithSession(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.switchAccountWithSession");
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.switchAccountWithSession: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }
        // Identical to switchAccount apart from the true flag passed to AccountInternal.
        accountInternal.switchAccount(true, callback);
    }

    /**
     * FunPlus账号中心
     *
     * @param fpUid 用户id
     */
    public void openUserCenter(long fpUid) {
        FunLog.d("FPAccountSDK.openUserCenter: {0}", fpUid);
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.openUserCenter: accountInternal is null");
            return;
        }
        // -1L fills the fpid slot when none is given.
        accountInternal.openUserCenter(fpUid, -1L);
    }

    /**
     * FunPlus账号中心
     *
     * @param fpUid 用户id
     * @param fpid  fpid
     */
    public void openUserCenter(long fpUid, long fpid) {
        FunLog.d("FPAccountSDK.openUserCenter: fpUid: {0}, fpid: {1}", fpUid, fpid);
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.openUserCenter: accountInternal is null");
            return;
        }

        accountInternal.openUserCenter(fpUid, fpid);
    }

    public void verifyAccount(long fpuid, FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.verifyAccount: fpUid: {0}", fpuid);
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.verifyAccount: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }

        // Checks the given fpuid through AccountInternal, or reports -10000 when init has not run.
        accountInternal.verifyAccount(fpuid, callback);
    }

    public void verifyCurrentAccount(long fpuid, FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.verifyCurrentAccount: fpUid: {0}", fpuid);
        if (accountInternal == null) {
            FunLog.w("FPAccountSDK.verifyCurrentAccount: accountInternal is null");
            if (callback != null) {
                callback.onFail(-10000);
            }
            return;
        }

        // Same guard and -10000 failure as verifyAccount, delegated to a separate AccountInternal
        // method.
        accountInternal.verifyCurrentAccount(fpuid, callback);
    }


    public String findCurrentSessionKey() {
        FunLog.d("FPAccountSDK.findCurrentSessionKey");
        if (accountInternal == null) {
            // An empty string stands in for "no session" before init, and nothing is logged.
            return "";
        }
        return accountInternal.findCurrentSessionKey();
    }

}
