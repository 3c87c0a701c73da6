package com.obterex.sdk.account.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.view.Constant;

/**
 * The card an input field of the login windows sits in: rounded, with a thin edge.
 */
public class ShadowViewCard3 extends RelativeLayout {

    public ShadowViewCard3(Context context) {
        super(context);
        FunSizeAdapter adapter = FunSizeAdapter.obtain(Constant.size.WIDTH, Constant.size.HEIGHT);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(adapter.realSize(20));
        gd.setColor(Color.WHITE);
        gd.setStroke(Math.max(1, adapter.realSize(2)), Color.parseColor(Constant.color.COLOR_NO_FOCUS));
        setBackground(gd);
    }
}
