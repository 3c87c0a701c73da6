/*
 * Builds the Japanese privacy popup entirely in code. A fixed-size background image is centred in
 * the parent, with a title strip and close icon across its top. Below them sits a scrollable
 * message with underlined terms-of-use and privacy-policy lines, then two buttons. Taps are routed
 * to listeners and data inherited from JP_PrivacyPopView. layoutViews fills the text from
 * mTitleText, mContent, mUseTermsData and mPrivacyPolicyData into views that initView creates, so
 * initView must run first.
 */
package com.lorlabex.privacy.impl.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlabex.privacy.view.JP_PrivacyPopView;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;

public class JP_PrivacyPopViewImpl extends JP_PrivacyPopView {
    /**
     * These four views are created in initView and filled in layoutViews.
     */
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tvUseTerms;
    private TextView tvPrivacyPolicy;

    @Override
    protected int getTitleHeight() {
        // Height of the title strip; the content area is anchored below it.
        return realSize(60f);
    }

    @Override
    protected void initView() {
        ImageView background = new ImageView(getContext());
        // Ids from VTools.getId let the RelativeLayout rules (ALIGN_*, BELOW) refer to this view.
        background.setId(VTools.getId());
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 600x380-unit background is the frame; its width also sizes the title and scroll
        // view.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(600f), realSize(380f));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(background, lp);
        // Decoded at the background's exact pixel size and kept out of the memory cache.
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_window_bg.png")
                .skipMemoryCache().size(lp.width, lp.height)
                .into(background);

        // Shared 40-unit padding for message sides, button margins and the width of the tinted
        // panel.
        int padding = realSize(40f);

        tvTitle = new TextView(getContext());
        tvTitle.setId(VTools.getId());
        tvTitle.setSingleLine();
        tvTitle.getPaint().setTextSize(realSize(24f));
        tvTitle.setTextColor(Color.rgb(0xf3, 0xcb, 0x6e));
        tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        int left_pad = realSize(55f);
        // The 55-unit left padding indents the left-aligned title inside the frame.
        tvTitle.setPadding(left_pad, 0, 0, 0);
        // Spans the background width at title height and is pinned to the background's top-left,
        // so it lies across the top of the frame.
        RelativeLayout.LayoutParams lp_tvTitle = new RelativeLayout.LayoutParams(lp.width, getTitleHeight());
        lp_tvTitle.addRule(RelativeLayout.ALIGN_LEFT, background.getId());
        lp_tvTitle.addRule(RelativeLayout.ALIGN_TOP, background.getId());
        addView(tvTitle, lp_tvTitle);

        ImageView ivClose = new ImageView(getContext());
        ivClose.setId(VTools.getId());
        ivClose.setScaleType(ImageView.ScaleType.FIT_XY);
        final int float_btn_size = realSize(50f);
        RelativeLayout.LayoutParams lp_ivClose = new RelativeLayout.LayoutParams(float_btn_size, float_btn_size);
        // The 50-unit icon is aligned to the title's top-right corner and inset 10 units down and
        // 10 units in.
        lp_ivClose.topMargin = realSize(10f);
        lp_ivClose.rightMargin = realSize(10f);
        lp_ivClose.addRule(RelativeLayout.ALIGN_TOP, tvTitle.getId());
        lp_ivClose.addRule(RelativeLayout.ALIGN_RIGHT, tvTitle.getId());
        addView(ivClose, lp_ivClose);
        // Passes self() and the tapped view to mCloseBtnListener, which must be set before a tap.
        ivClose.setOnClickListener(v -> mCloseBtnListener.onClick(self(), v));
        ImgLoader.load("android_asset://kg-common-view/sdk__pop_close.png")
                .skipMemoryCache().size(float_btn_size)
                .into(ivClose);

        RelativeLayout.LayoutParams lp_scrollView;
        ScrollView contentScrollView;

        if (true) {
            // The content area is 260 units tall and sits directly under the title.
            int height = realSize(260f);

            // A plain tinted view added before the scroll view, so it is drawn behind it. Its
            // width is lp.width - padding*3/2, e.g. 600 - 60 = 540 units, and its height is 260 -
            // 5 = 255 units.
            View scrollBar = new View(getContext());
            int width = lp.width - padding * 3 / 2;
            int paddingTop = realSize(5f);
            int scroll_height = height - paddingTop;
            lp_scrollView = new RelativeLayout.LayoutParams(width, scroll_height);
            lp_scrollView.addRule(RelativeLayout.BELOW, tvTitle.getId());
            lp_scrollView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            addView(scrollBar, lp_scrollView);
            scrollBar.setBackgroundColor(Color.parseColor("#28000000"));

            contentScrollView = new ScrollView(getContext());
            contentScrollView.setVerticalScrollBarEnabled(false);
            // fillViewport stretches short content to the full 260-unit height.
            contentScrollView.setFillViewport(true);
            contentScrollView.setId(VTools.getId());
            // Bottom padding is twice the top padding, so the last line clears the bottom edge.
            contentScrollView.setPadding(0, paddingTop, 0, paddingTop * 2);
            // The scroll view spans the full background width at the same top anchor, so the
            // narrower tinted panel shows as an inset box.
            lp_scrollView = new RelativeLayout.LayoutParams(lp.width, height);
            lp_scrollView.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp_scrollView.addRule(RelativeLayout.BELOW, tvTitle.getId());
            addView(contentScrollView, lp_scrollView);

            LinearLayout layout = new LinearLayout(getContext());
            layout.setId(VTools.getId());
            layout.setOrientation(LinearLayout.VERTICAL);
            contentScrollView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            tvMessage = new TextView(getContext());
            tvMessage.setId(VTools.getId());
            tvMessage.setLineSpacing(0, 1.15f);
            tvMessage.getPaint().setTextSize(realSizeF(20f));
            tvMessage.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Lets any ClickableSpan inside mContent respond to taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setTextColor(Color.rgb(0xad, 0xa4, 0x93));
            // paddingTop is reused here as 10 units for the message; the 5-unit value applied only
            // to the panel and scroll view.
            paddingTop = realSize(10f);
            tvMessage.setPadding(padding, paddingTop, padding, paddingTop);
            LinearLayout.LayoutParams lp_msg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(tvMessage, lp_msg);

            tvUseTerms = new TextView(getContext());
            tvUseTerms.setId(VTools.getId());
            tvUseTerms.setSingleLine();
            tvUseTerms.setGravity(Gravity.CENTER);
            // Copies the message's pixel text size and colours so the link lines match the body
            // text; this must come after tvMessage is set up.
            tvUseTerms.getPaint().setTextSize(tvMessage.getTextSize());
            tvUseTerms.setTextColor(tvMessage.getTextColors());
            LinearLayout.LayoutParams lp_terms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp_terms.topMargin = realSize(10f);
            lp_terms.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(tvUseTerms, lp_terms);
            // Sends mUseTermsData, not the view, to mClickLinkListener.
            tvUseTerms.setOnClickListener(v -> mClickLinkListener.onClick(self(), mUseTermsData));

            tvPrivacyPolicy = new TextView(getContext());
            tvPrivacyPolicy.setId(VTools.getId());
            tvPrivacyPolicy.setSingleLine();
            tvPrivacyPolicy.setGravity(Gravity.CENTER);
            tvPrivacyPolicy.getPaint().setTextSize(tvMessage.getTextSize());
            // Takes its colours from tvUseTerms, which already carries the message colours.
            tvPrivacyPolicy.setTextColor(tvUseTerms.getTextColors());
            LinearLayout.LayoutParams lp_policy = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp_policy.topMargin = realSize(10f);
            lp_policy.bottomMargin = realSize(10f);
            lp_policy.gravity = Gravity.CENTER_HORIZONTAL;
            layout.addView(tvPrivacyPolicy, lp_policy);
            tvPrivacyPolicy.setOnClickListener(v -> mClickLinkListener.onClick(self(), mPrivacyPolicyData));
        }

        if (true) {
            // Each button is 220x50 units.
            int width = realSize(220f);
            int height = realSize(50f);

            TextView btnFirst = new TextView(getContext());
            btnFirst.setId(VTools.getId());
            btnFirst.setSingleLine();
            btnFirst.setGravity(Gravity.CENTER);
            btnFirst.getPaint().setTextSize(realSize(22f));
            btnFirst.setTextColor(Color.rgb(0xeb, 0xe5, 0xd9));
            RelativeLayout.LayoutParams lp_btnFirst = new RelativeLayout.LayoutParams(width, height);
            // Both buttons sit directly below the scroll view: the first at the background's left
            // edge inset by padding, the second at its right edge.
            lp_btnFirst.addRule(RelativeLayout.BELOW, contentScrollView.getId());
            lp_btnFirst.addRule(RelativeLayout.ALIGN_LEFT, background.getId());
            lp_btnFirst.leftMargin = padding;
            addView(btnFirst, lp_btnFirst);
            btnFirst.setOnClickListener(v -> mFirstBtnListener.onClick(self(), v));
            ImgLoader.load("android_asset://kg-common-view/sdk__btn_2.png")
                    .skipMemoryCache().asDrawable().size(lp_btnFirst.width, lp_btnFirst.height)
                    .into(btnFirst);
            String text = UIUtil.getString(getContext(), "kg_privacy_police_jp_disagree");
            // The label goes through autoFitText with the button's width and height instead of a
            // plain setText.
            TvUtil.autoFitText(btnFirst, text, width, height);

            TextView btnSecond = new TextView(getContext());
            btnSecond.setId(VTools.getId());
            btnSecond.setSingleLine();
            btnSecond.setGravity(Gravity.CENTER);
            btnSecond.getPaint().setTextSize(btnFirst.getTextSize());
            btnSecond.setTextColor(btnFirst.getTextColors());
            RelativeLayout.LayoutParams lp_btnSecond = new RelativeLayout.LayoutParams(width, height);
            lp_btnSecond.addRule(RelativeLayout.BELOW, contentScrollView.getId());
            lp_btnSecond.addRule(RelativeLayout.ALIGN_RIGHT, background.getId());
            lp_btnSecond.rightMargin = padding;
            addView(btnSecond, lp_btnSecond);
            // Forwards to mSecondBtnListener with self() and the tapped view, like the first
            // button.
            btnSecond.setOnClickListener(v -> mSecondBtnListener.onClick(self(), v));
            text = UIUtil.getString(getContext(), "kg_privacy_police_jp_agree");
            TvUtil.autoFitText(btnSecond, text, width, height);
            ImgLoader.load("android_asset://kg-common-view/sdk__btn_3.png")
                    .skipMemoryCache().asDrawable().size(lp_btnSecond.width, lp_btnSecond.height)
                    .into(btnSecond);
        }
    }

    @Override
    public float calculateScale() {
        // Scale is derived by UIUtil from a 1168x540 reference size.
        return UIUtil.calculateScale(new int[]{1168, 540});
    }

    @Override
    protected void layoutViews() {
        tvTitle.setText(mTitleText);
        tvMessage.setText(mContent);
        // Each link line shows its data's getValue() underlined over its full length; both data
        // objects must be set before this runs.
        SpannableString useTerms = new SpannableString(mUseTermsData.getValue());
        useTerms.setSpan(new UnderlineSpan(), 0, useTerms.length(), 0);
        tvUseTerms.setText(useTerms);
        SpannableString policy = new SpannableString(mPrivacyPolicyData.getValue());
        policy.setSpan(new UnderlineSpan(), 0, policy.length(), 0);
        tvPrivacyPolicy.setText(policy);
    }
}
