package com.lorlabex.privacy.impl.view;

import android.view.View;

import com.lorlabex.privacy.view.KGSelectPrivacyPopView;
import com.lorlabex.tools.widget.recyclerview.KGHolder;

import org.json.JSONArray;

public class KGSelectPrivacyPopViewImpl extends KGSelectPrivacyPopView {
    public KGSelectPrivacyPopViewImpl(JSONArray array) {
        super(array);
    }

    @Override // com.lorlabex.privacy.view.KGSelectPrivacyPopView
    public void initView() {
    }

    @Override // com.lorlabex.privacy.view.KGSelectPrivacyPopView
    public void onItemClick(KGHolder holder, View view, int position) {
    }

    @Override // com.lorlabex.privacy.view.KGSelectPrivacyPopView
    public void setAllSelected() {
    }
}
