package com.lorlabex.tools.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * A translucent layer that covers its parent and takes every touch, so nothing beneath can be
 * used while it is shown.
 */
public class KGMaskView extends View {

    public KGMaskView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setClickable(true);
    }
}
