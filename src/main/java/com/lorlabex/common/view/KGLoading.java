package com.lorlabex.common.view;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.lorlabex.common.view.impl.KGLoadingImpl;
import com.lorlabex.tools.ICalRealScale;

/**
 * A loading spinner placed inside another view (e.g. under a web page while it loads). The skin,
 * KGLoadingImpl, builds its children in initView with sizes in design units passed through
 * realSize.
 */
public abstract class KGLoading extends RelativeLayout implements ICalRealScale {

    private final float mScale;

    /**
     * A scale of 0 or less means the skin's own calculateScale().
     */
    public static KGLoading create(float scale) {
        return new KGLoadingImpl(scale);
    }

    public KGLoading(Activity activity) {
        this(activity, 0f);
    }

    public KGLoading(Activity activity, float scale) {
        super(activity);
        // The scale is set before initView, because the skin's sizes are read through realSize.
        mScale = scale > 0 ? scale : calculateScale();
        initView();
    }

    protected abstract void initView();

    @Override
    public float currentScale() {
        return mScale;
    }

    @Override
    public int realSize(float size) {
        return (int) (size * mScale);
    }

    @Override
    public float realSizeF(float size) {
        return size * mScale;
    }
}
