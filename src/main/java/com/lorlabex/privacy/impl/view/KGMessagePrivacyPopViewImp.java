/*
 * Concrete message privacy pop view that passes its JSON array and long value to the base
 * constructor and leaves initView doing nothing.
 */
package com.lorlabex.privacy.impl.view;

import com.lorlabex.privacy.view.KGMessagePrivacyPopView;

import org.json.JSONArray;

public class KGMessagePrivacyPopViewImp extends KGMessagePrivacyPopView {
    public KGMessagePrivacyPopViewImp(JSONArray array, long value) {
        super(array, value);
    }

    @Override
    public void initView() {
    }
}
