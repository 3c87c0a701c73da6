/*
 * Shows a ring image stretched to fill the whole spinner and, in onAttached, turns it about its
 * centre with an endlessly repeating rotation. Sizes here are in dp rather than design units,
 * because realSize is overridden, so defaultSize is 48 dp. The turn time comes from the duration
 * field, with defaultAnimDuration's 1000 ms as the fallback.
 */
package com.lorlabex.common.view.impl;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lorlabex.common.view.Loading;
import com.lorlabex.tools.UIUtil;

import kg.sdk.tools.R;

/**
 * The spinner that Loading.show puts over the game: one ring image that turns once per duration.
 */
public final class LoadingImpl extends Loading {

    public LoadingImpl(Activity activity) {
        super(activity);
        ImageView spinner = new ImageView(activity);
        spinner.setScaleType(ImageView.ScaleType.FIT_XY);
        spinner.setImageResource(R.drawable.kg_tools__loading);
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttached() {
        // A duration of 0 or less takes the default turn time.
        RotateAnimation anim = new RotateAnimation(0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The speed stays constant, so each repeat runs into the next with no easing at the seam.
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(duration > 0 ? duration : defaultAnimDuration());
        startAnimation(anim);
    }

    @Override
    public int defaultSize() {
        return realSize(48);
    }

    @Override
    public int realSize(float size) {
        // Converts dp to pixels, rounded to nearest; for example, 48 at density 2 gives 96.
        return UIUtil.dp2px(getContext(), size);
    }

    @Override
    public long defaultAnimDuration() {
        return 1000L;
    }
}
