package com.obterex.sdk.account.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.List;

/**
 * A login window's row of the other login types: createView puts the row below a view of the
 * parent, addThirds fills it with a button for each type.
 */
public class ThirdView {

    public interface OnThirdViewListener {
        void onClick(Constant.LoginType type);
    }

    private final FunSizeAdapter adapter = FunSizeAdapter.obtain(
            com.obterex.sdk.account.view.Constant.size.WIDTH, com.obterex.sdk.account.view.Constant.size.HEIGHT);
    private LinearLayout row;
    private OnThirdViewListener listener;

    public void createView(Context context, RelativeLayout parent, int belowId) {
        row = new LinearLayout(context);
        row.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, belowId);
        lp.topMargin = adapter.realSize(15);
        parent.addView(row, lp);
    }

    /**
     * The row's view id.
     */
    public int getId() {
        return row.getId();
    }

    public void setOnThirdViewListener(OnThirdViewListener listener) {
        this.listener = listener;
    }

    public void addThirds(List<Constant.LoginType> types, int gravity) {
        row.setGravity(gravity);
        for (Constant.LoginType type : types) {
            TextView item = new TextView(row.getContext());
            item.setText(FunResUtil.getString(word(type)));
            item.setTextColor(Color.WHITE);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(18));
            item.setGravity(Gravity.CENTER);
            ImgLoader.load(image(type)).asDrawable().into(item);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adapter.realSize(80), adapter.realSize(80));
            lp.setMargins(adapter.realSize(20), 0, adapter.realSize(20), 0);
            row.addView(item, lp);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(type);
                }
            });
        }
    }

    private static String word(Constant.LoginType type) {
        switch (type) {
            case KEY_LOGIN_TYPE_ACCOUNT:
                return "fp_account_ui__login_type_account";
            case KEY_LOGIN_TYPE_WECHAT:
                return "fp_account_ui__login_type_wechat";
            default:
                return "fp_account_ui__login_type_phone";
        }
    }

    private static String image(Constant.LoginType type) {
        switch (type) {
            case KEY_LOGIN_TYPE_ACCOUNT:
                return com.obterex.sdk.account.view.Constant.image.IMG_LOGIN_TYPE_PWD;
            case KEY_LOGIN_TYPE_WECHAT:
                return com.obterex.sdk.account.view.Constant.image.IMG_LOGIN_TYPE_WX;
            default:
                return com.obterex.sdk.account.view.Constant.image.IMG_LOGIN_TYPE_PHONE;
        }
    }
}
