package com.milavia.sdk.base.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.milavia.sdk.base.FunSdk;

/**
 * Scales sizes given on a design canvas (w x h) to the activity's pixels: the canvas is fitted to
 * the screen, so the scale is the smaller of the two ratios. A 2664x1500 screen gives 2 for the
 * 1332x750 canvas.
 */
public final class FunSizeAdapter {

    private final int mScWidth;
    private final int mScHeight;
    private final float mScale;

    private FunSizeAdapter(int designWidth, int designHeight) {
        Context context = FunSdk.getActivity() != null ? FunSdk.getActivity() : FunSdk.getAppContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mScWidth = metrics.widthPixels;
        mScHeight = metrics.heightPixels;
        mScale = Math.min((float) mScWidth / designWidth, (float) mScHeight / designHeight);
    }

    public static FunSizeAdapter obtain(int designWidth, int designHeight) {
        return new FunSizeAdapter(designWidth, designHeight);
    }

    public float realScale() {
        return mScale;
    }

    public int realSize(float originSize) {
        return Math.round(originSize * mScale);
    }

    public float realSizeF(float originSize) {
        return originSize * mScale;
    }

    /**
     * The screen's width in pixels.
     */
    public int scWidth() {
        return mScWidth;
    }

    public int scHeight() {
        return mScHeight;
    }
}
