package com.obterex.sdk.account.login.viewmodel;

import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.listener.OnPwdListener;
import com.obterex.sdk.account.login.manager.UIManager;
import com.obterex.sdk.account.login.view.PwdLoginWindow;
import com.obterex.sdk.plugin.social.SocialFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The password login: shows PwdLoginWindow, whose third-party row offers the phone login (and
 * WeChat where it is supported), and logs in with the account and password.
 */
public class PwdModel {

    private final Context context;

    public PwdModel(Context context) {
        this.context = context;
    }

    public void onCreate() {
        List<Constant.LoginType> others = new ArrayList<>();
        others.add(Constant.LoginType.KEY_LOGIN_TYPE_PHONE);
        if (SocialFactory.support(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code)) {
            others.add(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT);
        }
        PwdLoginWindow window = new PwdLoginWindow(context, others);
        window.setOnPwdLoginListener(new OnPwdListener() {
            @Override
            public void onPwdLogin(String account, String pwd) {
                FunLog.d("PwdModel.onPwdLogin: {0}", account);
                UIManager.getInstance().login(callback -> FPAccountAPI.pwdLogin(account, pwd, callback));
            }

            @Override
            public void onThirdLogin(Constant.LoginType type) {
                // WeChat signs in over this window, which stays for a failed sign-in
                if (type != Constant.LoginType.KEY_LOGIN_TYPE_WECHAT) {
                    window.closeCurrentView();
                }
                UIManager.getInstance().handleLogin(type.code);
            }
        });
        FunViewManager.showView(window);
    }
}
