package com.obterex.sdk.account.view.user_center;

import android.content.Context;

import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;

import java.util.List;

/**
 * The user center panel: what its taps ask of the account (the listener) and the lists it is
 * given.
 */
public abstract class UserCenterView extends FunViewGroup<UserCenterView> {

    /**
     * What the panel's taps ask for: close it, switch the account, bind an e-mail, a phone or
     * WeChat.
     */
    public interface UserCenterListener {
        void onBackPress();

        void onSwitchAccount();

        void openEmail();

        void openPhone();

        void openWX();
    }

    protected UserCenterListener userCenterListener;

    public UserCenterView(Context context) {
        super(context);
    }

    public UserCenterView setUserCenterListener(UserCenterListener listener) {
        userCenterListener = listener;
        return this;
    }

    public abstract void updateGameList(List<FPGame> gameList);

    public abstract void updateRoleList(List<FPGameRole> roleList);

    /**
     * Shows the network error; its retry runs run.
     */
    public abstract void showErr(Runnable run);
}
