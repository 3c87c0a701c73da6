/*
 * A fixed-size loading spinner that spins its background drawable continuously while it is visible
 * and attached. Becoming visible or being attached cancels any previous rotation and starts a
 * fresh one. Hiding the view or detaching it clears the animation and drops the reference, so a
 * later show or attach always rebuilds it.
 */
package com.lorlabex.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.lorlabex.tools.UIUtil;

import kg.sdk.tools.R;

/**
 * @desc 加载中 view
 */
@Deprecated
public class KGLoading2 extends View {

    public KGLoading2(Context context) {
        super(context);
        init();
    }

    public KGLoading2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KGLoading2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Animation mAnimation;
    private LinearInterpolator mInterpolator;

    /**
     * Shared by all three constructors, so the drawable and interpolator exist before the first
     * attach or visibility change.
     */
    private void init() {
        setBackgroundResource(R.drawable.kg_tools__loading);
        mInterpolator = new LinearInterpolator();
    }

    @SuppressLint("ResourceType")
    private void initAnimationAndStart() {
        // The pivot is the view's own centre (half its width and height); ending at 359 rather
        // than 360 means each cycle's last frame differs from the next cycle's first.
        mAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setInterpolator(mInterpolator);
        mAnimation.setFillAfter(false);
        // One full turn every 800 ms, repeated without end at constant speed.
        mAnimation.setDuration(800);
        startAnimation(mAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: the view is always a 25 dp square, converted to
        // pixels for the current context.
        int px = UIUtil.dp2px(getContext(), 25);
        setMeasuredDimension(px, px);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE restarts the spin; INVISIBLE and GONE both stop it.
        if (visibility == View.VISIBLE) {
            if (mAnimation != null) {
                mAnimation.cancel();
            }
            initAnimationAndStart();
        } else if (mAnimation != null) {
            clearAnimation();
            // Nulling the field lets onDetachedFromWindow skip clearAnimation when the spinner is
            // already stopped.
            mAnimation = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimation != null) {
            mAnimation.cancel();
        }

        initAnimationAndStart();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimation != null) {
            clearAnimation();
            mAnimation = null;
        }
    }

}
