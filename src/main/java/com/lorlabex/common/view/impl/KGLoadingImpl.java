/*
 * Draws a loading spinner: a fixed ring image with a second image stacked on it that spins, and a
 * LOADING.... label centered over both. Sizes are computed against a 1280 by 720 reference.
 * initView builds the views and the interpolator. The rotation is created fresh and started
 * whenever the view is attached or made visible, and it is cleared and dropped when the view is
 * detached or hidden, so a stopped spinner holds no animation.
 */
package com.lorlabex.common.view.impl;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.common.view.KGLoading;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class KGLoadingImpl extends KGLoading {

    private LinearInterpolator mRotateAnimInterpolator;
    private RotateAnimation mRotateAnimation;
    private ImageView iv_center;

    public KGLoadingImpl() {
        super(KGTools.getActivity());
    }

    public KGLoadingImpl(float scale) {
        super(KGTools.getActivity(), scale);
    }

    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    @Override
    protected void initView() {

        // Both images are 160 design units square and centered, so the center image covers the
        // outer one exactly.
        ImageView iv_ld_out = new ImageView(getContext());
        iv_ld_out.setScaleType(ImageView.ScaleType.FIT_XY);
        int size = realSize(160);
        RelativeLayout.LayoutParams params_out = new RelativeLayout.LayoutParams(size, size);
        params_out.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_ld_out, params_out);
        ImgLoader.load("android_asset://kg-common-view/sdk__loading.png").skipMemoryCache().size(size).into(iv_ld_out);


        iv_center = new ImageView(getContext());
        iv_center.setScaleType(ImageView.ScaleType.FIT_XY);
        int center_size = realSize(160);
        RelativeLayout.LayoutParams params_center = new RelativeLayout.LayoutParams(center_size, center_size);
        params_center.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(iv_center, params_center);
        ImgLoader.load("android_asset://kg-common-view/sdk__loading_center.png").skipMemoryCache().size(center_size).into(iv_center);

        TextView tv_ld_txt = new TextView(getContext());
        tv_ld_txt.setTextColor(Color.parseColor("#B1AFAC"));
        tv_ld_txt.setGravity(Gravity.CENTER);
        // The text size is given in raw pixels from realSizeF, so it scales by the same factor as
        // the images.
        tv_ld_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(22));

        // The font is read from the app's assets each time initView runs.
        Typeface tf_normal = Typeface.createFromAsset(getContext().getAssets(), "fonts/FranklinGothicDemiRegular.ttf");

        tv_ld_txt.setTypeface(tf_normal);

        // The label is 30 units wider than the images and 30 tall, and it is centered over them;
        // its background is drawn from an asset drawable.
        RelativeLayout.LayoutParams params_txt = new RelativeLayout.LayoutParams(size + realSize(30), realSize(30));
        params_txt.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(tv_ld_txt, params_txt);

        tv_ld_txt.setText("LOADING....");

        ImgLoader.load("android_asset://kg-common-view/sdk__txt_bg.png")
                .asDrawable()
                .skipMemoryCache()
                .into(tv_ld_txt);
        // Created once here and shared by every rotation built later.
        mRotateAnimInterpolator = new LinearInterpolator();
    }

    // 初始化并启动动画
    private void initAnimationAndStart() {
        // One full turn about the view's own center every 2000 ms, repeating without end until it
        // is cleared.
        mRotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(mRotateAnimInterpolator);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setFillAfter(false);
        mRotateAnimation.setDuration(2000);
        iv_center.startAnimation(mRotateAnimation);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cancels any rotation left from an earlier show before a new one replaces it.
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        initAnimationAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the rotation only if one was started, and resets the field so the next attach or
        // show builds a new one.
        if (mRotateAnimation != null) {
            iv_center.clearAnimation();
            mRotateAnimation = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // VISIBLE restarts the spin from scratch; any other visibility clears it and drops the
        // animation.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (mRotateAnimation != null) {
                mRotateAnimation.cancel();
            }
            initAnimationAndStart();
        } else {
            if (mRotateAnimation != null) {
                iv_center.clearAnimation();
                mRotateAnimation = null;
            }
        }
    }
}
