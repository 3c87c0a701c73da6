/*
 * Builds the local consent popup that KGPrivacy.openLocalPrivacy shows. A 608x370-unit background
 * holds a centred title strip and a button row pinned to its bottom. A time text sits above the
 * buttons, and a scroll view between the title and the time text holds the message and a
 * RecyclerView. It assigns fields inherited from BasePrivacyPopView. createCloseButton reads
 * tv_title's layout params, so it only works after initView has created the title.
 */
package com.lorlabex.privacy.impl.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.privacy.view.BasePrivacyPopView;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class KGLocalPrivacyPopView extends BasePrivacyPopView {

    @SuppressLint("CheckResult")
    @Override
    protected void initView() {
        ImageView ivBackground = new ImageView(getContext());
        ivBackground.setId(VTools.getId());
        ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 608x370-unit background is centred; its width drives the title, button row, time
        // text and scroll widths.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(608f), realSize(370f));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(ivBackground, lp);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png")
                .skipMemoryCache().size(lp.width, lp.height)
                .into(ivBackground);

        int messagePadding = realSize(5f);
        int marginPadding = realSize(30f);
        int bottomMargin = realSize(10f);
        int titleHeight = getTitleHeight();
        tv_title = new TextView(getContext());
        tv_title.setId(VTools.getId());
        tv_title.setSingleLine();
        tv_title.setTextColor(Color.rgb(0xe6, 0xd8, 0xbc));
        tv_title.setGravity(Gravity.CENTER);
        // Horizontal padding equals the title height, leaving a square at each end; that matches
        // the close button, which is sized to the title height.
        tv_title.setPadding(titleHeight, 0, titleHeight, 0);
        RelativeLayout.LayoutParams lp_titleTv = new RelativeLayout.LayoutParams(lp.width, titleHeight);
        lp_titleTv.addRule(RelativeLayout.ALIGN_LEFT, ivBackground.getId());
        lp_titleTv.addRule(RelativeLayout.ALIGN_TOP, ivBackground.getId());
        addView(tv_title, lp_titleTv);

        rl_btns = new RelativeLayout(getContext());
        rl_btns.setId(VTools.getId());
        // The row is 54 units tall and aligned to the background's bottom, then raised 20 units
        // (bottomMargin 10 plus 10).
        RelativeLayout.LayoutParams lp_btns = new RelativeLayout.LayoutParams(lp.width, realSize(54f));
        lp_btns.addRule(RelativeLayout.ALIGN_BOTTOM, ivBackground.getId());
        lp_btns.addRule(RelativeLayout.ALIGN_LEFT, ivBackground.getId());
        lp_btns.bottomMargin = bottomMargin + realSize(10f);
        addView(rl_btns, lp_btns);

        tv_time = new TextView(getContext());
        tv_time.setSingleLine();
        tv_time.setGravity(Gravity.CENTER);
        tv_time.setTextColor(Color.WHITE);
        // Width is the background width minus 4 × 30 units; the text is 40 units tall and sits 10
        // units above the buttons.
        RelativeLayout.LayoutParams lp_timeTv = new RelativeLayout.LayoutParams(lp.width - (marginPadding * 4), realSize(40f));
        lp_timeTv.addRule(RelativeLayout.ABOVE, rl_btns.getId());
        lp_timeTv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_timeTv.bottomMargin = realSize(10f);
        addView(tv_time, lp_timeTv);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollBarFadeDuration(1000);
        // A custom thumb drawable needs API 29 (Q); older versions keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(Color.parseColor("#f0f0eb")));
        }
        // In design units with the default zero margins: 370 - 5 - 10 - 61 - 54 - 20 = 220. Each
        // term is rounded separately by realSize.
        int scrollHeight = lp.height - messagePadding - bottomMargin - lp_titleTv.height - lp_titleTv.topMargin - lp_titleTv.bottomMargin - lp_btns.height - lp_btns.topMargin - lp_btns.bottomMargin;
        // The scroll view is 548 units wide (608 - 2 × 30) and constrained between the title and
        // the time text.
        scrollLp = new RelativeLayout.LayoutParams(lp.width - (marginPadding * 2), scrollHeight);
        scrollLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scrollLp.addRule(RelativeLayout.BELOW, tv_title.getId());
        scrollLp.addRule(RelativeLayout.ABOVE, tv_time.getId());
        addView(scrollView, scrollLp);

        RelativeLayout lay = new RelativeLayout(getContext());
        // The inner RelativeLayout stacks the message and the list inside the single child the
        // ScrollView allows.
        scrollView.addView(lay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        tv_message = new TextView(getContext());
        tv_message.setId(VTools.getId());
        tv_message.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Lets ClickableSpans in the message, such as those set in KGPrivacy.openLocalPrivacy,
        // respond to taps.
        tv_message.setMovementMethod(LinkMovementMethod.getInstance());
        tv_message.setTextColor(Color.rgb(0xad, 0xa4, 0x93));
        int paddingTop = realSize(30f);
        tv_message.setPadding(paddingTop, paddingTop, paddingTop, paddingTop);
        RelativeLayout.LayoutParams lp_msg = new RelativeLayout.LayoutParams(lp.width - (marginPadding * 2), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_msg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_msg.addRule(RelativeLayout.BELOW, tv_title.getId());
        lay.addView(tv_message, lp_msg);

        privacyRv = new RecyclerView(getContext());
        privacyRv.setId(VTools.getId());
        // Nested scrolling is off so vertical drags are handled by the outer ScrollView.
        privacyRv.setNestedScrollingEnabled(false);
        privacyRv.setPadding(paddingTop, 0, paddingTop, 0);
        // With no item animator, item changes are applied without animation.
        privacyRv.setItemAnimator(null);
        privacyRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        privacyRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        RelativeLayout.LayoutParams lp_rv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The list is placed under the message with a 10-unit gap and shares the message's 30-unit
        // side padding.
        lp_rv.addRule(RelativeLayout.BELOW, tv_message.getId());
        lp_rv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_rv.topMargin = realSize(10f);
        lay.addView(privacyRv, lp_rv);
    }

    @Override
    protected void createCloseButton() {
        iv_close = new ImageView(getContext());
        iv_close.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = realSize(8f);
        iv_close.setPadding(padding, padding, padding, padding);
        // The button is a square as tall as the title, read from tv_title's params, so tv_title
        // must already exist. The 8-unit padding shrinks the icon inside it.
        int height = tv_title.getLayoutParams().height;
        RelativeLayout.LayoutParams lp_close_btn = new RelativeLayout.LayoutParams(height, height);
        lp_close_btn.addRule(RelativeLayout.ALIGN_TOP, tv_title.getId());
        lp_close_btn.addRule(RelativeLayout.ALIGN_RIGHT, tv_title.getId());
        // Offsets the icon 5 units down and 12 units in from the title's top-right corner.
        lp_close_btn.topMargin = realSize(5f);
        lp_close_btn.rightMargin = realSize(12f);
        addView(iv_close, lp_close_btn);
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png")
                .skipMemoryCache().size(lp_close_btn.width, lp_close_btn.height)
                .into(iv_close);
    }

    @Override
    protected int getTitleHeight() {
        // The 61-unit value sets the title strip height, the title's side padding and the close
        // button size.
        return realSize(61f);
    }
}
