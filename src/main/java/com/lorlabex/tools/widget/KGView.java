package com.lorlabex.tools.widget;

import android.app.Activity;

/**
 * Base of the SDK's single-view windows; it registers with KGWindowManager like every KGViewGroup.
 */
public abstract class KGView extends KGViewGroup {

    public KGView(Activity activity) {
        super(activity);
    }
}
