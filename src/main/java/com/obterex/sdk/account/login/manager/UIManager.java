/*
 * Sends login requests to a password window, a phone window or a WeChat flow, and finishes every
 * successful server login in this class the same way: the user is stored in AccountManager, then
 * CallbackManager marks the login and reports it, and all views in the "fp-user-center" group
 * close. A server answer with code 110011 shows a transparent EmptyGroup window that hosts the
 * SMCaptchaManager check, and the same request is sent again once the check passes. The singleton
 * also keeps the isCheck flag and a one-time flag, so the delayed one-key phone login starts at
 * most once until that flag is reset.
 */
package com.obterex.sdk.account.login.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPCallback;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.viewmodel.PhoneModel;
import com.obterex.sdk.account.login.viewmodel.PwdModel;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.plugin.social.SocialFactory;

import java.util.function.Consumer;

public class UIManager {

    /**
     * Holds only the value given to setCheck. isCheck() also returns true while ConfigManager
     * reports isCnBanShu, so setCheck(false) cannot make it false then.
     */
    private boolean isCheck;

    /**
     * Starts true. mobileLogin clears it before it schedules the one-key attempt, so later phone
     * logins skip quick login until setFirstPhoneLogin(true) is called.
     */
    private boolean isFirstPhoneLogin = true;

    /**
     * Static, and this class only ever sets it to true. Once an appId is found it stays true for
     * the rest of the process.
     */
    public static boolean isShowWx = false;

    /**
     * Eagerly created, so getInstance always returns the same object and its flags are shared by
     * every caller.
     */
    private static UIManager instance = new UIManager();

    public static UIManager getInstance(){
        return instance;
    }

    /**
     * 处理手机号登录流程
     */
    private void handlePhoneLogin() {
        // The window is built for FunSdk's current activity, and its onCreate is handed to the UI
        // thread.
        ThreadUtil.runOnUI(new PhoneModel(FunSdk.getActivity())::onCreate);
    }

    /**
     * 处理密码登录流程
     */
    private void handlePwdLogin() {
        ThreadUtil.runOnUI(new PwdModel(FunSdk.getActivity())::onCreate);
    }

    public void handleLogin(int loginType) {
        try{
            // Chained lookup. A missing "WeChat" entry throws, and so does an appId that is not a
            // String. The catch below only logs it and leaves isShowWx as it was.
            String appId = (String) FPAccountSDK.getInstance().getFpInfo().socialConfig.get("WeChat").get("appId");
            if(!TextUtils.isEmpty(appId)){
                isShowWx = true;
            }
        }catch (Exception e){
            FunLog.w("UIManager.handleLogin exception", e);
        }

        // Any code other than account or WeChat, the phone code included, falls to the last
        // branch.
        if (loginType == Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT.code) {
            // 账号密码登录
            handlePwdLogin();
        } else if (loginType == Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code) {
            // 微信登录
            try{
                // Throwable is caught, so a failing social plugin is logged and does not leave
                // handleLogin.
                handleWechatLogin();
            }catch (Throwable e) {
                Log.w("F+Sdk", "UIManager.handleLogin: handleWechatLogin error", e);
            }
        } else {
            // 显示手机号登录视图
            handlePhoneLogin();
            // The phone window is queued on the UI thread first. Quick login then runs, and any
            // error from it is only logged.
            try{
                // 再执行一键登录的流程
                mobileLogin();
            }catch (Throwable e){
                Log.w("F+Sdk", "UIManager.handleLogin: mobileLogin error", e);
            }
        }
    }

    private void mobileLogin(){
        FunLog.d("UIManager.mobileLogin");
        // A config that is not loaded counts as quick login disabled.
        boolean quickLoginEnabled = ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().enableQuickLogin;

        // All three must hold: a phone social plugin is registered, this is the first phone login,
        // and quick login is enabled.
        if (SocialFactory.getSocialLogin(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code) != null && isFirstPhoneLogin && quickLoginEnabled) {
            isFirstPhoneLogin = false;
            // new Handler() binds to the calling thread's Looper, which must exist. Phone auth
            // starts 500 ms later, after the phone window has been queued.
            new Handler().postDelayed(() -> SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code, (isSuccess, msg, data) -> {
                FunLog.d("UIManager.mobileLogin.isSuccess:{0}", isSuccess);
                if (isSuccess) {
                    // The auth data picks the next step: 0 logs in on the server with the phone
                    // token, 11 starts WeChat login, and 114 opens the password window. Any other
                    // value does nothing. A missing key reads as 0.
                    int loginType = data.optInt("loginType", 0);
                    FunLog.d("UIManager.mobileLogin.loginType:{0}", loginType);
                    switch (loginType) {
                        case 0:
                            FPAccountAPI.ApiCallback<FPUser> apiCallback = new FPAccountAPI.ApiCallback<FPUser>() {
                                @Override
                                public void onResult(FPResult<FPUser> result) {
                                    if (result.code == 0 && result.data != null) {
                                        FunLog.d("UIManager.mobileLogin.authLoginWithPhoneToken.success");
                                        //客户端登录成功
                                        AccountManager.getInstance().loginSuccess(null, result.data);
                                        //设置登录状态
                                        CallbackManager.getInstance().setLoginAccountSuccess();
                                        //通知客户端
                                        CallbackManager.getInstance().callLoginAccount();
                                        FunViewManager.closeAllView("fp-user-center");
                                    } else if (result.code == 110011) {
                                        // Resends with this same callback, so the answer after the
                                        // check goes through the same branches. Another 110011
                                        // shows the check again.
                                        showEmptySmCaptchaView(() -> FPAccountAPI.authloginWithPhoneToken(this, data.optString("token"), data.optInt("carrier")));
                                    } else {
                                        FunLog.w("UIManager.mobileLogin.authLoginWithPhoneToken.fail");
                                        FPToast.show(result.msg, false);
                                    }
                                }
                            };
                            // The token and carrier come from the phone auth data.
                            FPAccountAPI.authloginWithPhoneToken(apiCallback, data.optString("token"), data.optInt("carrier"));
                            break;
                        case 11:
                            handleWechatLogin();
                            break;
                        case 114:
                            handlePwdLogin();
                            break;
                    }
                } else {
                    FunLog.w("UIManager.mobileLogin.auth: 一键登录失败 [{0}]", msg);
                }
            }), 500);
        }
    }

    private void handleWechatLogin() {
        // The WeChat auth data is passed on to socialLogin unchanged.
        SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, (success, msg, data) -> {
            FunLog.d("UIManager.handleWechatLogin: {0}, {1}", success, data);
            if(success) {
                FPAccountAPI.ApiCallback<FPUser> apiCallback = new FPAccountAPI.ApiCallback<FPUser>() {
                    @Override
                    public void onResult(FPResult<FPUser> result) {
                        if (result.code == 0 && result.data != null) {
                            FunLog.d("UIManager.handleWechatLogin.socialLogin: {0}, {1}", result.code, result.data);
                            try{
                                // Closes the phone social view, which may still be open from the
                                // phone flow. A failure here is only logged, so the login still
                                // finishes.
                                SocialFactory.closeSocialView(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code);
                            }catch (Throwable e) {
                                Log.w("F+Sdk", "UIManager.handleWechatLogin: closeSocialView error", e);
                            }

                            //客户端登录成功
                            AccountManager.getInstance().loginSuccess(null, result.data);
                            //设置登录状态
                            CallbackManager.getInstance().setLoginAccountSuccess();
                            //通知客户端
                            CallbackManager.getInstance().callLoginAccount();
                            FunViewManager.closeAllView("fp-user-center");
                        } else if (result.code == 110011) {
                            // Sends the same WeChat data again with this callback after the check
                            // passes.
                            showEmptySmCaptchaView(() -> FPAccountAPI.socialLogin(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, data, this));
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    }
                };
                FPAccountAPI.socialLogin(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, data, apiCallback);
            }else{
                // On auth failure the plugin's own message is shown.
                FPToast.show(msg, false);
            }
        });
    }


    /**
     * Sends a window's request: its data goes to onSuccess; 110011 asks for the security check,
     * then sends the same request again; any other answer is shown.
     */
    public <T> void send(Consumer<FPAccountAPI.ApiCallback<T>> request, Consumer<T> onSuccess) {
        request.accept(new FPAccountAPI.ApiCallback<T>() {
            @Override
            public void onResult(FPResult<T> result) {
                // Unlike the two callbacks above, code 0 passes data to onSuccess even when it is
                // null.
                if (result.code == 0) {
                    onSuccess.accept(result.data);
                } else if (result.code == 110011) {
                    // Reusing this means a repeated 110011 leads to another check.
                    showEmptySmCaptchaView(() -> request.accept(this));
                } else {
                    FPToast.show(result.msg, false);
                }
            }
        });
    }

    /**
     * Sends a login window's request; its user ends the login as every login does.
     */
    public void login(Consumer<FPAccountAPI.ApiCallback<FPUser>> request) {
        // The same end steps, in the same order, as the phone-token and WeChat logins.
        send(request, user -> {
            FunLog.d("UIManager.login.success: {0}", user);
            AccountManager.getInstance().loginSuccess(null, user);
            CallbackManager.getInstance().setLoginAccountSuccess();
            CallbackManager.getInstance().callLoginAccount();
            FunViewManager.closeAllView("fp-user-center");
        });
    }

    public boolean isCheck() {
        return isCheck || ConfigManager.getInstance().isCnBanShu();
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isFirstPhoneLogin() {
        return isFirstPhoneLogin;
    }

    public void setFirstPhoneLogin(boolean firstPhoneLogin) {
        this.isFirstPhoneLogin = firstPhoneLogin;
    }


    /**
     * A transparent window in the "fp-user-center" group, used to host the captcha check. Whenever
     * it has no children on a layout request, it passes itself to its callback.
     */
    public static class EmptyGroup extends FunViewGroup<EmptyGroup>{

        private static final String PAGE_ID = "fp_usercenter_empty";

        private FPCallback<EmptyGroup, Void, Void> callback;

        public EmptyGroup(Context context) {
            super(context);
            // Uses the account view's design size, so the size adapter handed to the captcha
            // matches the other user-center pages.
            super.setAxureSize(com.obterex.sdk.account.view.Constant.size.WIDTH, com.obterex.sdk.account.view.Constant.size.HEIGHT);
            setGroupAndViewId("fp-user-center", PAGE_ID);
            // The layout direction follows the current language: LTR or RTL.
            if (FunLanguageUtils.isLTR()) {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }else{
                setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            // Marked not cancelable, so it closes only through code.
            setCancelable(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void requestLayout() {
            super.requestLayout();
            // Each layout request checks for zero children. If a callback is set, the empty group
            // reports itself, and showEmptySmCaptchaView's callback then closes it.
            if(getChildCount() == 0){
                if(callback != null){
                    callback.onSuccess(this);
                }
            }
        }

        public EmptyGroup showView(){
            // The show is posted to the UI thread and this returns at once, so the window may not
            // be on screen yet when the caller goes on.
            ThreadUtil.runOnUI(() -> FunViewManager.showView(this));
            return this;
        }

        public void setEmptyCallback(FPCallback<EmptyGroup, Void, Void> callback) {
            this.callback = callback;
        }
    }

    public EmptyGroup showEmptyView(Context context){
        return new EmptyGroup(context).showView();
    }

    public void showEmptySmCaptchaView(SMCaptchaManager.OnSmCaptchaListener callback){
        Activity activity = FunSdk.getActivity();
        EmptyGroup emptyView = showEmptyView(activity);
        // On a passed check the host window closes first, and then the callback resends the
        // request. A null callback just closes the window.
        SMCaptchaManager.getInstance().showSmCaptcha(activity, emptyView, emptyView.getSizeAdapter(), () -> {
            emptyView.closeCurrentView();
            if(callback != null) {
                callback.onSuccess();
            }
        });

        // Set after showSmCaptcha. If the group ends up with no children, it closes itself without
        // calling the resend callback.
        emptyView.setEmptyCallback(new FPCallback<EmptyGroup, Void, Void>() {
            @Override
            public Void onSuccess(EmptyGroup emptyGroup) {
                emptyGroup.closeCurrentView();
                return null;
            }

            @Override
            public Void onFail(Void error) {
                return null;
            }
        });

    }
}
