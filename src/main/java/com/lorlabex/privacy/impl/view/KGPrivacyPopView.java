/*
 * Activity-bound KGViewGroup that adds nothing beyond calling the base constructor.
 */
package com.lorlabex.privacy.impl.view;

import android.app.Activity;

import com.lorlabex.tools.widget.KGViewGroup;

public class KGPrivacyPopView extends KGViewGroup {
    public KGPrivacyPopView(Activity activity) {
        super(activity);
    }
}
