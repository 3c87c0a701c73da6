package com.obterex.sdk.account.view.user_center.item;

/**
 * A row of the user center: its title, what it shows at the end and its icon (an asset path).
 */
public class AccountData {
    public final String title;
    public final String content;
    public final String icon;

    public AccountData(String title, String content, String icon) {
        this.title = title;
        this.content = content;
        this.icon = icon;
    }
}
