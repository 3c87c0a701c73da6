package com.obterex.sdk.account.view.user_center.item;

import android.content.Context;

/**
 * The settings tab's rows (the privacy policy, the user agreement).
 */
public class SettingAdapter extends ItemAdapter<SettingData> {

    public interface SettingClickListener {
        void onSettingClick(SettingData settingData);
    }

    private final SettingClickListener mListener;

    public SettingAdapter(Context context, SettingClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    void onItemClick(SettingData data) {
        mListener.onSettingClick(data);
    }
}
