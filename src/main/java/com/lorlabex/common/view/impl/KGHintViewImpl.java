/*
 * Lays out a fixed-design hint popup: a background image, a title strip along its top, a message
 * area, and a row of up to two buttons near its bottom. Each part is placed with RelativeLayout
 * rules against the background. Sizes are design values, as listed in the comment above initView,
 * passed through realSize, with the scale taken from a 1334 by 750 reference. initView builds the
 * frame and the fields tv_title, rl_btns and tv_message. createCloseButton and layoutViews then
 * anchor the close icon and the buttons made by createBtnView to those fields, so both depend on
 * initView having run first.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGHintViewImpl extends KGHintView {

    public KGHintViewImpl() {
        super(KGTools.getActivity());
        setCancelable(false);
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1334, 750});
    }

    // bg_width:662,bg_height:402
    // first_button_width:237,first_button_height:74
    // second_button_width:237,second_button_heith:74
    // close_size:30
    @Override
    protected void initView() {

        ImageView iv_bg = new ImageView(getContext());
        iv_bg.setId(VTools.getId());
        iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
        // The background is centered in the parent, and every other child is aligned to its id, so
        // it gets an id and is added before them.
        RelativeLayout.LayoutParams bg_params = new RelativeLayout.LayoutParams(realSize(662), realSize(402));
        bg_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_bg, bg_params);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png").skipMemoryCache().size(bg_params.width, bg_params.height).into(iv_bg);

        // Title strip height; the close button is later centered vertically inside it.
        int ttl_height = realSize(55);

        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(249, 240, 203));
        tv_title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_title.setPadding(realSize(50), 0, 0, 0);
        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(bg_params.width, ttl_height);
        title_params.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        title_params.addRule(RelativeLayout.ALIGN_TOP, iv_bg.getId());
        addView(tv_title, title_params);

        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        // The button row spans the full background width and sits 35 design units above the
        // background's bottom edge.
        RelativeLayout.LayoutParams btns_params = new RelativeLayout.LayoutParams(bg_params.width, realSize(74));
        btns_params.addRule(RelativeLayout.ALIGN_BOTTOM, iv_bg.getId());
        btns_params.addRule(RelativeLayout.ALIGN_LEFT, iv_bg.getId());
        btns_params.bottomMargin = realSize(35);
        addView(rl_btns, btns_params);


        int pdLeft = realSize(50);
        int pdRight = realSize(75);


        tv_message = new TextView(getContext());
        tv_message.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv_message.setTextColor(Color.rgb(147, 183, 181));
        // Height left for the message: the background minus the title strip and the button row
        // with their margins. The title margins are never set and stay 0, so in design units this
        // is 402 - 55 - 74 - 35 = 238.
        int msg_height = bg_params.height
                - title_params.height - title_params.topMargin - title_params.bottomMargin
                - btns_params.height - btns_params.topMargin - btns_params.bottomMargin;
        // The width leaves an inset of 50 units on the left and 75 on the right, which gives 662 -
        // 50 - 75 = 537 in design units.
        RelativeLayout.LayoutParams mesg_params = new RelativeLayout.LayoutParams(bg_params.width - pdLeft - pdRight, msg_height);
        mesg_params.leftMargin = pdLeft;
        mesg_params.rightMargin = pdRight;
        mesg_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Anchored below the title and above the button row so the text sits between them.
        mesg_params.addRule(RelativeLayout.BELOW, tv_title.getId());
        mesg_params.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        addView(tv_message, mesg_params);
    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        // Reads tv_title's params and id, so this only works after initView has created tv_title.
        ViewGroup.LayoutParams title_params = tv_title.getLayoutParams();
        int close_size = realSize(30);
        RelativeLayout.LayoutParams close_params = new RelativeLayout.LayoutParams(close_size, close_size);
        close_params.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        close_params.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        // Centers the icon vertically in the title strip; in design units (55 - 30) / 2 = 12 with
        // integer division.
        close_params.topMargin = (title_params.height - close_size) / 2;
        close_params.rightMargin = realSize(33);
        addView(iv_close, close_params);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png").skipMemoryCache()
                .size(close_params.width, close_params.height)
                .into(iv_close);
    }

    @Override
    protected TextView createBtnView() {
        TextView tv_btn = new TextView(getContext());
        tv_btn.setId(VTools.getId());
        tv_btn.setSingleLine();
        tv_btn.setTextColor(Color.rgb(251, 220, 221));
        tv_btn.setGravity(Gravity.CENTER);
        int pd_hr = realSize(15);
        int pd_vw = realSize(10);
        tv_btn.setPadding(pd_hr, pd_vw, pd_hr, pd_vw);
        // Fixed at 237 by 74; the params carry no rules yet, because layoutViews adds them when it
        // places the button.
        RelativeLayout.LayoutParams btn_params = new RelativeLayout.LayoutParams(realSize(237), realSize(74));
        tv_btn.setLayoutParams(btn_params);
        return tv_btn;
    }


    @Override
    protected void layoutViews() {

        // With two buttons, the pair is centered with a 50-unit gap. For a row 662 wide, the first
        // button gets leftMargin (662 - 50 - 237 - 237) / 2 = 69. The second is pinned to the
        // right edge with the same 69, leaving 662 - 69 - 237 - 237 - 69 = 50 between them.
        if (tv_first != null && tv_second != null) {

            RelativeLayout.LayoutParams f_params = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            RelativeLayout.LayoutParams s_params = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();

            int btns_width = rl_btns.getLayoutParams().width;

            int margin = realSize(50);
            f_params.leftMargin = (btns_width - margin - f_params.width - s_params.width) / 2;
            f_params.rightMargin = margin / 2;
            rl_btns.addView(tv_first, f_params);

            s_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            s_params.leftMargin = f_params.rightMargin;
            s_params.rightMargin = f_params.leftMargin;
            rl_btns.addView(tv_second, s_params);
        } else if (tv_first != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_first.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_first, params);
        } else if (tv_second != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_second.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rl_btns.addView(tv_second, params);
        }

    }
}
