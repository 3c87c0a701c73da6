/*
 * Holds the account config in a volatile field that only code in this package can set; isKorea and
 * isCnBanShu read its flags and answer false while no config has been set.
 */
package com.obterex.sdk.account.impl;

import com.obterex.sdk.account.bean.FPConfig;

/**
 * The account config from the account server; null until it has loaded.
 */
public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    private volatile FPConfig mConfig;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public FPConfig getConfig() {
        return mConfig;
    }

    void setConfig(FPConfig config) {
        mConfig = config;
    }

    public boolean isKorea() {
        return mConfig != null && mConfig.isKorea;
    }

    public boolean isCnBanShu() {
        return mConfig != null && mConfig.isCnBanShu;
    }
}
