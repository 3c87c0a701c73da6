package com.obterex.sdk.account.impl;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.interfaces.IFunView;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.FPRole;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.manager.UIManager;
import com.obterex.sdk.account.login.viewmodel.PhoneModel;
import com.obterex.sdk.account.notify.EventHandler;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.user_center.UserCenterView;
import com.obterex.sdk.account.view.user_center.landscape.UserCenterLandscapeView;
import com.obterex.sdk.plugin.social.SocialFactory;

import java.util.ArrayList;

/**
 * What FPAccountSDK does: init, the logins (the stored session first, then the login window),
 * binding the role, switching, the user center, verifying and the session key.
 */
public class AccountInternal {

    /**
     * The group of every account window (login windows, captcha host, user center).
     */
    public static final String GROUP = "fp-user-center";
    /**
     * The user center panel's view id in GROUP; every other view of the group is a login window.
     */
    public static final String USER_CENTER_VIEW_ID = "user-center";

    private FPInfo fpInfo;
    /**
     * The game's last login or switch callback: a switch from the user center answers it.
     */
    private FPAccountVerifyCallback mGameCallback;

    /**
     * Unity calls it on its own thread; the config loads in the background.
     */
    public void init(FPInfo info) {
        fpInfo = info;
        FunLanguageUtils.init(FunSdk.getActivity(), info.lang);
        UIManager.getInstance().setCheck(info.isDefaultPrivacyAgree);
        AccountManager.getInstance().restore();
        FPAccountAPI.getConfig(result -> {
            if (result.code != 0) {
                FunLog.w("AccountInternal.init: config not loaded [{0}] {1}", result.code, result.msg);
                return;
            }
            FPConfig config = result.data;
            ConfigManager.getInstance().setConfig(config);
            EventHandler.post(new EventHandler.Event(EventHandler.EVENT_CONFIG_LOADED));
            info.resetPrivacyAgreeCheckState();
            UIManager.getInstance().setCheck(info.isDefaultPrivacyAgree);
            SocialFactory.init(info.socialConfig, config.loginTypes);
            FunLog.d("AccountInternal.init: config loaded, login types {0}", config.loginTypes);
        });
    }

    /**
     * With a stored user, the server is asked whether its session is still good: yes answers
     * without a window; refused forgets the user and shows the login window.
     */
    public void login(FPAccountVerifyCallback callback) {
        mGameCallback = callback;
        CallbackManager.getInstance().setLoginAccount(callback);
        FPUser user = AccountManager.getInstance().getFpUser();
        if (user == null) {
            showLoginWindow();
            return;
        }
        FPAccountAPI.checkSession(user, result -> {
            if (result.code == 0) {
                AccountManager.getInstance().loginSuccess(null, result.data);
                CallbackManager.getInstance().setLoginAccountSuccess();
                CallbackManager.getInstance().callLoginAccount();
            } else if (result.code == FPAccountAPI.CODE_NETWORK) {
                // the server was not reached: the session may still be good, keep it
                CallbackManager.getInstance().callLoginAccountFail(result.code);
            } else {
                FunLog.w("AccountInternal.login: session refused [{0}] {1}", result.code, result.msg);
                AccountManager.getInstance().logout();
                showLoginWindow();
            }
        });
    }

    /**
     * Always shows the login window.
     */
    public void loginEx(FPAccountVerifyCallback callback) {
        mGameCallback = callback;
        CallbackManager.getInstance().setLoginAccount(callback);
        showLoginWindow();
    }

    /**
     * Only the session step: the stored user whose session the server still accepts, else the
     * failure code (-1 when nobody is stored).
     */
    public void loginExBySession(FPAccountVerifyCallback callback) {
        checkStoredSession(AccountManager.getInstance().getFpUser(), callback);
    }

    public void closeFPPage() {
        FunViewManager.closeAllView(GROUP);
    }

    /**
     * A login window is showing.
     */
    public boolean isPopLoginWindow() {
        for (IFunView view : FunViewManager.getViews(GROUP)) {
            if (!USER_CENTER_VIEW_ID.equals(view.getViewId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logged in: the server binds the role's nick and avatar to the account. Otherwise the login
     * comes first, then the bind.
     */
    public void bindRole(FPRole role, FPAccountVerifyCallback callback) {
        FPUser user = AccountManager.getInstance().getFpUser();
        if (user == null) {
            login(new FPAccountVerifyCallback() {
                @Override
                public void onSuccess(FPUser user) {
                    bindRole(role, callback);
                }

                @Override
                public void onFail(int code) {
                    callback.onFail(code);
                }
            });
            return;
        }
        FPAccountAPI.bindRole(user, role, result -> {
            if (result.code != 0) {
                FunLog.w("AccountInternal.bindRole: fail [{0}] {1}", result.code, result.msg);
                callback.onFail(result.code);
                return;
            }
            AccountManager.getInstance().loginSuccess(null, result.data);
            callback.onSuccess(result.data);
        });
    }

    /**
     * Closes the account windows, forgets the stored user (withSession: its session ends on the
     * server too) and the WeChat sign-in, and shows the login window; the new user goes to the
     * callback.
     */
    public void switchAccount(boolean withSession, FPAccountVerifyCallback callback) {
        closeFPPage();
        FPUser user = AccountManager.getInstance().getFpUser();
        if (withSession && user != null) {
            FPAccountAPI.logout(user, result -> FunLog.d("AccountInternal.switchAccount: session ended [{0}]", result.code));
        }
        AccountManager.getInstance().logout();
        SocialFactory.logout(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code);
        loginEx(callback);
    }

    /**
     * The user center of the stored user, when it is fpUid.
     */
    public void openUserCenter(long fpUid, long fpid) {
        FPUser user = AccountManager.getInstance().getFpUser();
        if (user == null || user.fpUid != fpUid) {
            FunLog.w("AccountInternal.openUserCenter: {0} is not the logged-in user", fpUid);
            return;
        }
        FPConfig config = ConfigManager.getInstance().getConfig();
        ArrayList<Integer> bindTypes = config == null ? new ArrayList<>() : new ArrayList<>(config.bindTypes);
        FunLog.d("AccountInternal.openUserCenter: fpUid {0}, fpid {1}, bind types {2}", fpUid, fpid, bindTypes);
        UserCenterView view = new UserCenterLandscapeView(FunSdk.getActivity(), user, fpid, bindTypes)
                .setGroupAndViewId(GROUP, USER_CENTER_VIEW_ID).setCancelable(true);
        view.setUserCenterListener(new UserCenterView.UserCenterListener() {
            @Override
            public void onBackPress() {
                view.closeCurrentView();
            }

            @Override
            public void onSwitchAccount() {
                switchAccount(false, mGameCallback);
            }

            @Override
            public void openEmail() {
                new PhoneModel(FunSdk.getActivity(), PhoneModel.TYPE_EMAIL).onCreate();
            }

            @Override
            public void openPhone() {
                new PhoneModel(FunSdk.getActivity(), Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code).onCreate();
            }

            @Override
            public void openWX() {
                bindWeChat();
            }
        });
        FunViewManager.showView(view);
    }

    /**
     * The WeChat sign-in, whose account the server then binds to the logged-in user.
     */
    private void bindWeChat() {
        SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, (success, msg, data) -> {
            FunLog.d("AccountInternal.bindWeChat: {0}, {1}", success, msg);
            if (!success) {
                FPToast.show(msg, false);
                return;
            }
            UIManager.getInstance().<FPUser>send(callback -> FPAccountAPI.socialBind(AccountManager.getInstance().getFpUser(),
                    Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, data, callback), user -> {
                AccountManager.getInstance().loginSuccess(null, user);
                EventHandler.post(new EventHandler.Event(EventHandler.EVENT_BIND_ACTION_SUCCESS));
            });
        });
    }

    public void verifyAccount(long fpUid, FPAccountVerifyCallback callback) {
        verify(fpUid, callback);
    }

    public void verifyCurrentAccount(long fpUid, FPAccountVerifyCallback callback) {
        verify(fpUid, callback);
    }

    /**
     * The stored user is fpUid and the server still accepts its session.
     */
    private void verify(long fpUid, FPAccountVerifyCallback callback) {
        FPUser user = AccountManager.getInstance().getFpUser();
        if (user == null || user.fpUid != fpUid) {
            FunLog.w("AccountInternal.verify: {0} is not the logged-in user", fpUid);
            callback.onFail(-1);
            return;
        }
        checkStoredSession(user, callback);
    }

    private void checkStoredSession(FPUser user, FPAccountVerifyCallback callback) {
        if (user == null) {
            callback.onFail(-1);
            return;
        }
        FPAccountAPI.checkSession(user, result -> {
            if (result.code == 0) {
                AccountManager.getInstance().loginSuccess(null, result.data);
                callback.onSuccess(result.data);
            } else {
                callback.onFail(result.code);
            }
        });
    }

    public String findCurrentSessionKey() {
        FPUser user = AccountManager.getInstance().getFpUser();
        return user == null ? "" : user.sessionKey;
    }

    /**
     * The login window: password login when the game shows account login, else the phone login.
     */
    private void showLoginWindow() {
        FunLog.d("AccountInternal.showLoginWindow: account login {0}", fpInfo.isShowAccountLogin);
        ThreadUtil.runOnUI(() -> UIManager.getInstance().handleLogin(fpInfo.isShowAccountLogin
                ? Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT.code : Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code));
    }
}
