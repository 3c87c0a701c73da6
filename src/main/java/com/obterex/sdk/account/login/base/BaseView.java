/*
 * Base for the login windows: the constructor sets the design size from the account view
 * constants, so each subclass's realSize values scale from that canvas; hideKeyBoard forwards to
 * KeyboardUtil.
 */
package com.obterex.sdk.account.login.base;

import android.content.Context;
import android.view.View;

import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.utils.KeyboardUtil;

/**
 * The login windows' base: sized on the 1332 x 750 design canvas.
 */
public class BaseView<T extends BaseView<T>> extends FunViewGroup<T> {

    public BaseView(Context context) {
        super(context);
        setAxureSize(com.obterex.sdk.account.view.Constant.size.WIDTH, com.obterex.sdk.account.view.Constant.size.HEIGHT);
    }

    protected void hideKeyBoard(View v) {
        KeyboardUtil.hideKeyBoard(v);
    }
}
