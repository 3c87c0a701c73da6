/*
 * Concrete select privacy pop view. The JSON array goes to the base constructor, while view setup,
 * item clicks and select-all are overridden with empty bodies, so none of them does anything here.
 */
package com.lorlabex.privacy.impl.view;

import android.view.View;

import com.lorlabex.privacy.view.KGSelectPrivacyPopView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import org.json.JSONArray;

public class KGSelectPrivacyPopViewImpl extends KGSelectPrivacyPopView {
    public KGSelectPrivacyPopViewImpl(JSONArray array) {
        super(array);
    }

    @Override
    public void initView() {
    }

    @Override
    public void onItemClick(KGHolder holder, View view, int position) {
    }

    @Override
    public void setAllSelected() {
    }
}
