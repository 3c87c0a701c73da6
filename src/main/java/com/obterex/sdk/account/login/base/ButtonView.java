/*
 * Rounded orange text button sized through the given adapter; the wrapped click listener dims it
 * before running the caller's code, and the caller restores it with stop when that work ends.
 */
package com.obterex.sdk.account.login.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.view.Constant;

/**
 * The login windows' main button. A tap makes it busy (dimmed) until stop().
 */
public class ButtonView extends TextView {

    public ButtonView(Context context, String text, FunSizeAdapter adapter) {
        super(context);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(adapter.realSize(20));
        gd.setColor(Color.parseColor(Constant.color.COLOR_ORANGE));
        setBackground(gd);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(30));
        setText(text);
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        // Replaces any earlier listener; the button stays tappable while dimmed, so callers guard
        // repeats themselves.
        setOnClickListener(v -> {
            setAlpha(0.6f);
            listener.onClick(v);
        });
    }

    /**
     * The work the tap started has ended.
     */
    public void stop() {
        // Only the alpha changes; stop does no other reset.
        setAlpha(1f);
    }
}
