package com.obterex.sdk.account.view.user_center.item;

/**
 * A row of the user center's settings tab.
 */
public class SettingData extends AccountData {

    public SettingData(String title, String content, String icon) {
        super(title, content, icon);
    }
}
