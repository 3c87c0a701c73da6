package com.obterex.sdk.account.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.view.Constant;
import com.obterex.sdk.img_loader.ImgLoader;

/**
 * The title bar of a login window: its title, and a close (end) button when asked for. No window
 * asks for a back button (isShowBack is false at every caller). It sets its own layout params (the
 * window's width, 100 high).
 */
public class ToolbarView extends RelativeLayout {

    public interface OnClosedListener {
        void onClosed();
    }

    private OnClosedListener onClosedListener;

    public ToolbarView(Context context, String title, FunSizeAdapter adapter, boolean isShowBack, boolean isShowClose) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, adapter.realSize(100)));

        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.parseColor(Constant.color.COLOR_TITLE));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(34));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(tvTitle, lp);

        if (isShowClose) {
            addButton(adapter, "fp_account_ui__close", Constant.image.IMG_BAR_CLOSE, ALIGN_PARENT_END).setOnClickListener(v -> {
                if (onClosedListener != null) {
                    onClosedListener.onClosed();
                }
            });
        }
    }

    private TextView addButton(FunSizeAdapter adapter, String word, String image, int side) {
        TextView button = new TextView(getContext());
        button.setText(FunResUtil.getString(word));
        button.setTextColor(Color.parseColor(Constant.color.COLOR_TITLE));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(22));
        button.setGravity(Gravity.CENTER);
        button.setPadding(adapter.realSize(10), 0, adapter.realSize(10), 0);
        ImgLoader.load(image).asDrawable().autoMirrored().into(button);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, adapter.realSize(50));
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(side);
        addView(button, lp);
        return button;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }
}
