/*
 * Holds the SDK settings a game passes to init, along with the privacy flags derived from them.
 * merge folds a newly supplied FPInfo into the stored one, so repeated inits build up a single
 * configuration. The privacy methods read ConfigManager's Korea check and gameArea to set
 * isDefaultPrivacyAgree and isCheckPrivacyAgree. toString is used for logging and hides secret
 * values.
 */
package com.obterex.sdk.account;

import com.obterex.sdk.account.impl.ConfigManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 初始化FPAccountSDK需要的信息
 */
public final class FPInfo {

    public String AppId;                  // 游戏appId
    public String AppSecret;              // 游戏appSecret
    public String ApiKey;                 // 游戏apiKey
    /**
     * merge accepts this only when it is longer than 8 bytes; an 8-byte array is ignored.
     */
    public byte[] ApiIV;                  // 游戏apiIV (more than 8 bytes)
    public String ApiVersion = "v1";      // API 版本号

    public String ServerUrl;    // API 服务器地址
    public String lang;                   // 区域语言
    public String SmVOrganization;        // 行为验证码的参数
    public String SmVAppid;               // 行为验证码的参数
    public String fpDeviceId;             // 游戏内设备id
    public String fpDeviceToken;          // 推送token
    public String pkgChannel;             // 游戏包渠道信息
    public boolean isShowAccountLogin = false; // 是否显示游戏账号登录
    public FPAccountAreaEnum gameArea = FPAccountAreaEnum.GLOBAL;   // 游戏区服，默认为全球服
    /**
     * This map grows across merges: putAll adds or replaces keys and never removes them.
     */
    public Map<String, JSONObject> socialConfig = new HashMap<>();

    public boolean isDefaultPrivacyAgree = false; // 是否默认同意隐私协议
    /**
     * Derived by resetPrivacyAgreeCheckState rather than copied by merge.
     */
    public boolean isCheckPrivacyAgree = false;   // 是否需要用户勾选同意隐私协议（非中国区且非韩国需要勾选）

    // 是否是欧盟儿童
    private int euChild = 1;

    public FPInfo() {
    }

    public void agreePrivacy() {
        // Sets the default-agree flag without touching isCheckPrivacyAgree.
        isDefaultPrivacyAgree = true;
    }

    public void restoreAgreePrivacy() {
        // Example: outside Korea the flag becomes true, and in Korea it becomes false; the check
        // state is then recomputed.
        isDefaultPrivacyAgree = !ConfigManager.getInstance().isKorea();
        resetPrivacyAgreeCheckState();
    }

    public void resetPrivacyAgreeCheckState() {
        boolean isKorea = ConfigManager.getInstance().isKorea();
        // Example: GLOBAL outside Korea gives true, CN gives false, and Korea gives false for any
        // area.
        isCheckPrivacyAgree = gameArea != FPAccountAreaEnum.CN && !isKorea;
    }

    /**
     * 合并信息，只覆盖传入的非空字段
     *
     * @param fpInfo 要合并的信息
     */
    public void merge(FPInfo fpInfo) {

        if (fpInfo.AppId != null && !fpInfo.AppId.isEmpty()) {
            this.AppId = fpInfo.AppId;
        }
        if (fpInfo.AppSecret != null && !fpInfo.AppSecret.isEmpty()) {
            this.AppSecret = fpInfo.AppSecret;
        }
        if (fpInfo.ApiKey != null && !fpInfo.ApiKey.isEmpty()) {
            this.ApiKey = fpInfo.ApiKey;
        }
        if (fpInfo.ServerUrl != null && !fpInfo.ServerUrl.isEmpty()) {
            this.ServerUrl = fpInfo.ServerUrl;
        }
        if (fpInfo.lang != null && !fpInfo.lang.isEmpty()) {
            this.lang = fpInfo.lang;
        }
        if (fpInfo.pkgChannel != null && !fpInfo.pkgChannel.isEmpty()) {
            this.pkgChannel = fpInfo.pkgChannel;
        }
        if (fpInfo.SmVOrganization != null && !fpInfo.SmVOrganization.isEmpty()) {
            this.SmVOrganization = fpInfo.SmVOrganization;
        }
        if (fpInfo.SmVAppid != null && !fpInfo.SmVAppid.isEmpty()) {
            this.SmVAppid = fpInfo.SmVAppid;
        }
        if (fpInfo.fpDeviceId != null && !fpInfo.fpDeviceId.isEmpty()) {
            this.fpDeviceId = fpInfo.fpDeviceId;
        }
        if (fpInfo.fpDeviceToken != null && !fpInfo.fpDeviceToken.isEmpty()) {
            this.fpDeviceToken = fpInfo.fpDeviceToken;
        }

        // A new FPInfo defaults to GLOBAL, so merging one that never set gameArea switches a
        // stored CN back to GLOBAL.
        if (fpInfo.gameArea != null && (this.gameArea != fpInfo.gameArea)) {
            this.gameArea = fpInfo.gameArea;
        }
        if (fpInfo.ApiIV != null && fpInfo.ApiIV.length > 8) {
            this.ApiIV = fpInfo.ApiIV;
        }

        this.setEuChild(fpInfo.euChild);

        // Always copied, so merging info where this flag is false turns it off.
        this.isShowAccountLogin = fpInfo.isShowAccountLogin;

        this.socialConfig.putAll(fpInfo.socialConfig);

    }

    public int getEuChild() {
        return euChild;
    }

    public void setEuChild(int euChild) {
        this.euChild = euChild;
    }

    /**
     * AppSecret and ApiKey print as *** when set and as null when absent, so their values never
     * reach the log.
     */
    @Override
    public String toString() {
        // 密钥不输出明文，避免写入日志
        return "FPInfo{" +
                "AppId='" + AppId + '\'' +
                ", AppSecret='" + (AppSecret == null ? null : "***") + '\'' +
                ", ApiKey='" + (ApiKey == null ? null : "***") + '\'' +
                ", ApiIV=" + Arrays.toString(ApiIV) +
                ", ApiVersion='" + ApiVersion + '\'' +
                ", ServerUrl='" + ServerUrl + '\'' +
                ", lang='" + lang + '\'' +
                ", SmVOrganization='" + SmVOrganization + '\'' +
                ", SmVAppid='" + SmVAppid + '\'' +
                ", fpDeviceId='" + fpDeviceId + '\'' +
                ", fpDeviceToken='" + fpDeviceToken + '\'' +
                ", pkgChannel='" + pkgChannel + '\'' +
                ", isShowAccountLogin=" + isShowAccountLogin +
                ", gameArea=" + gameArea +
                ", socialConfig=" + socialConfig +
                ", isDefaultPrivacyAgree=" + isDefaultPrivacyAgree +
                ", isCheckPrivacyAgree=" + isCheckPrivacyAgree +
                '}';
    }

    private static byte[] fixNull(byte[] value) {
        return value == null ? new byte[0] : value;
    }

}
