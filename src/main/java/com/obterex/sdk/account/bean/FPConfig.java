package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;

import java.util.List;

import org.json.JSONObject;

/**
 * The account config the account server gives the game: {csc_list, default_mobile_csc,
 * user_agreement, privacy_agreement, enable_quick_login, is_korea, is_cn_ban_shu, login_types,
 * bind_types}.
 */
public class FPConfig {
    /**
     * Phone country codes the phone login offers, e.g. "+86".
     */
    public List<String> cscList;
    public String defaultMobileCsc;
    public String userAgreement;
    public String privacyAgreement;
    public boolean enableQuickLogin;
    public boolean isKorea;
    /**
     * A CN build under review: the agreement counts as ticked.
     */
    public boolean isCnBanShu;
    /**
     * The login types the game allows (101 phone, 114 account, 11 WeChat).
     */
    public List<Integer> loginTypes;
    /**
     * What the user center lets the user bind (101 phone, 102 e-mail, 11 WeChat).
     */
    public List<Integer> bindTypes;

    public static FPConfig fromJson(JSONObject json) {
        FPConfig config = new FPConfig();
        config.cscList = FunJson.toArrayList(FunJson.optJArray(json, "csc_list").toString());
        config.defaultMobileCsc = FunJson.optString(json, "default_mobile_csc");
        config.userAgreement = FunJson.optString(json, "user_agreement");
        config.privacyAgreement = FunJson.optString(json, "privacy_agreement");
        config.enableQuickLogin = FunJson.optBool(json, "enable_quick_login");
        config.isKorea = FunJson.optBool(json, "is_korea");
        config.isCnBanShu = FunJson.optBool(json, "is_cn_ban_shu");
        config.loginTypes = FunJson.toArrayList(FunJson.optJArray(json, "login_types").toString());
        config.bindTypes = FunJson.toArrayList(FunJson.optJArray(json, "bind_types").toString());
        return config;
    }
}
