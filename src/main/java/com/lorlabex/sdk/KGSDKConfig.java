/*
 * Holds the SDK configuration that KGSDK.initWithConfig builds: a few typed string fields filled
 * from fixed keys, plus the whole JSON object for untyped lookups. The opt methods read that JSON
 * through org.json's lenient accessors and return the default, or null, when no JSON has been set.
 * Each field is plain and unsynchronized, and the caller fills it through the setters.
 */
package com.lorlabex.sdk;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class KGSDKConfig {

    /**
     * Each of these key names is looked up in the config JSON by initWithConfig to fill the
     * matching typed field.
     */
    public static final String GCM_SENDER_ID = "gcmSenderId";

    public static final String GOOGLE_CLIENT_ID_KEY = "googleClientId";
    public static final String GOOGLE_PLAY_IAP_BASE64_KEY ="googlePlayIAPBase64Key";

    public static final String VK_APP_ID = "vkAppId";
    public static final String WECHAT_APP_ID = "wechatAppId";
    public static final String WECHAT_APP_SECRET = "wechatAppSecret";

    private String googleClientId = null;
    private String vkAppId = null;

    private String googlePlayIAPBase64Key =null;
    private String gcmSenderId = null;

    private String wechatAppId = null; 
    private String wechatAppSecret = null;

    /**
     * Holds the full parsed config and stays null until setConfigJson is called.
     */
    private JSONObject mConfigJson = null;

    public void setConfigJson(JSONObject json) {
        this.mConfigJson = json;
    }

    public JSONObject optObject(String name) {
        if (mConfigJson == null)
            return null;
        return mConfigJson.optJSONObject(name);
    }

    public JSONArray optArray(String name) {
        if (mConfigJson == null)
            return null;
        return mConfigJson.optJSONArray(name);
    }

    /**
     * Once JSON is set, a missing key gives an empty string, not null, because optString falls
     * back to ""; null comes only when no JSON is set.
     */
    public String optString(String name) {
        if (mConfigJson == null)
            return null;
        return mConfigJson.optString(name);
    }

    /**
     * Uses a default of 0. org.json also converts numeric strings, so "5" reads as 5, while a
     * non-numeric value gives the default.
     */
    public int optInt(String name) {
        return optInt(name, 0);
    }

    public int optInt(String name, int defaultVal) {
        if (mConfigJson == null)
            return defaultVal;
        return mConfigJson.optInt(name, defaultVal);
    }

    /**
     * Uses a default of false. optBoolean also accepts the strings "true" and "false" in any
     * letter case.
     */
    public boolean optBool(String name) {
        return optBool(name, false);
    }

    public boolean optBool(String name, boolean defaultVal) {
        if (mConfigJson == null)
            return defaultVal;
        return mConfigJson.optBoolean(name, defaultVal);
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId) {
        this.wechatAppId = wechatAppId;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public void setWechatAppSecret(String wechatAppSecret) {
        this.wechatAppSecret = wechatAppSecret;
    }

    public void setGoogleClientId(String googleClientId) {
        this.googleClientId = googleClientId;
    }

    public void setVkAppId(String vkAppId) {
        this.vkAppId = vkAppId;
    }

    public void setGooglePlayIAPBase64Key(String googlePlayIAPBase64Key) { this.googlePlayIAPBase64Key = googlePlayIAPBase64Key; }

    public void setGcmSenderId(String senderId) {
        this.gcmSenderId = senderId;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public String getVkAppId() {
        return vkAppId;
    }

    public String getGooglePlayIAPBase64Key() { return googlePlayIAPBase64Key; }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the stored JSON text, so setConfigJson must have been called first; KGSDK logs
        // the config through this method.
        return mConfigJson.toString();
    }
}
